/*
 * Mutable pair of float coordinates exposed as public x and y.
 */
package app.image;

public class FloatPoint
{
	public float x;
	public float y;
}
