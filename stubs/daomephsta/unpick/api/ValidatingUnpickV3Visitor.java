// A stand-in for the unpick library.
package daomephsta.unpick.api;

import daomephsta.unpick.api.classresolvers.IClassResolver;
import daomephsta.unpick.constantmappers.datadriven.parser.UnpickSyntaxException;
import daomephsta.unpick.constantmappers.datadriven.parser.v3.UnpickV3Reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ValidatingUnpickV3Visitor implements UnpickV3Reader.Visitor
{
	private final IClassResolver classResolver;
	private final List<UnpickSyntaxException> errors = new ArrayList<>();
	// The first use of each group; null once it is declared.
	private final Map<String, UnpickSyntaxException> groups = new LinkedHashMap<>();

	public ValidatingUnpickV3Visitor(IClassResolver classResolver)
	{
		this.classResolver = classResolver;
	}

	public abstract boolean packageExists(String packageName);

	@Override
	public void visit(String[] words, int line)
	{
		if (words[0].equals("group"))
			groups.put(words[2], null);
		if (words.length == 7 && !groups.containsKey(words[6]))
			groups.put(words[6], new UnpickSyntaxException(line, 1, "Undeclared group " + words[6]));
		if (words.length == 6 && !packageExists(words[5])
			|| words.length == 4 && words[0].equals("target_method") && classResolver.resolveClass(words[1].replace('.', '/')) == null)
			errors.add(new UnpickSyntaxException(line, 1, "Unknown package or class"));
	}

	public List<UnpickSyntaxException> finishValidation()
	{
		errors.addAll(groups.values());
		errors.removeIf(error -> error == null);
		return errors;
	}
}
