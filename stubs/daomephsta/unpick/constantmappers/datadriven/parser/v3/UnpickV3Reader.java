// A stand-in for the unpick library.
package daomephsta.unpick.constantmappers.datadriven.parser.v3;

import daomephsta.unpick.constantmappers.datadriven.parser.UnpickSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class UnpickV3Reader implements AutoCloseable
{
	private final BufferedReader reader;

	public UnpickV3Reader(Reader reader)
	{
		this.reader = new BufferedReader(reader);
	}

	// An indented line's words come behind its item's.
	public void accept(Visitor visitor) throws IOException
	{
		// The caller checks the header line.
		reader.readLine();
		String item = "";
		String text;
		for (int line = 2; (text = reader.readLine()) != null; line++)
		{
			String words = text.replaceFirst("#.*", "").trim().replaceAll("\\s+", " ");
			if (words.isEmpty())
				continue;
			if (Character.isWhitespace(text.charAt(0)))
				words = item + " " + words;
			else
				item = words;
			// Only these group and target_method shapes pass in this stub; unpick v3 also accepts
			// other declarations, such as target_field.
			if (!words.matches("group \\S+ \\S+( @scope package \\S+| \\S+\\.\\S+)?|target_method \\S+ \\S+ \\S+( param \\d+ \\S+)?"))
				throw new UnpickSyntaxException(line, text.indexOf(text.trim()) + 1, "Unexpected " + text.trim());
			visitor.visit(words.split(" "), line);
		}
	}

	@Override
	public void close() throws IOException
	{
		reader.close();
	}

	public interface Visitor
	{
		void visit(String[] words, int line);
	}
}
