// A stand-in for the unpick library.
package daomephsta.unpick.constantmappers.datadriven.parser;

public class UnpickSyntaxException extends RuntimeException
{
	public UnpickSyntaxException(int line, int column, String message)
	{
		super(line + ":" + column + ": " + message);
	}
}
