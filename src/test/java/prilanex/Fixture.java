/*
 * Test input whose draw passes the literals 1 and 7 to paint.
 */
package prilanex;

record Fixture(int color)
{
	static final int RED = 1;

	static void paint(int color)
	{
	}

	static void draw()
	{
		paint(1);
		paint(7);
	}
}
