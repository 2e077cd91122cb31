/**
 * Mutable holder for three public int values, each zero until set.
 */
public class IntTriple
{
	public int first, second, third;
}
