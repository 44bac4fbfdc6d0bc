/*
 * Holds nine floats and inverts them on the assumption that they form a scale-plus-translation
 * matrix, with scale at indices 0 and 4 and translation at 2 and 5.
 */
package app.image2;

public class Matrix3x3 {
    private float[] values  = new float[9];
    public Matrix3x3(float[] values) {
        this();
        setValues(values);
    }
    public Matrix3x3() {}
    public Matrix3x3 copy() {
        return new Matrix3x3(getValues());
    }
    /**
     * Returns a copy, so callers cannot change this matrix through the array.
     */
    public float[] getValues() {
        float[] result = new float[9];
        System.arraycopy(values,0,result,0,9);
        return result;
    }
    public Matrix3x3 invert() {
        Matrix3x3 inverted = copy();
        float[] inverseValues = inverted.getValues();
        float a,b;
        a = inverseValues[0];
        b = inverseValues[4];
        // Example: a scale of 2 with a translation of 10 inverts to a scale of 0.5 with a
        // translation of -5.
        inverseValues[0] = 1/a;
        inverseValues[1] = 0;
        inverseValues[2] = -1*(values[2]/a);
        inverseValues[3] = 0;
        inverseValues[4] = 1/b;
        inverseValues[5] = -1*(values[5]/b);
        inverseValues[6] = 0;
        inverseValues[7] = 0;
        inverseValues[8] = 1;
        return new Matrix3x3(inverseValues);
    }
    public void setValues(float[] values) {
        // Copies as many entries as the argument holds; more than nine throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0,l=values.length;i<l;i++) {
            this.values[i] = values[i];
        }
    }

}
