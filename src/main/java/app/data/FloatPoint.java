/*
 * Mutable pair of float coordinates, exposed as public x and y.
 */
package app.data;

public class FloatPoint {
    public float x, y;
}
