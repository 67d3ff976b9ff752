package com.bitmovin.player.shader;

import android.opengl.GLES20;

public class GlUniform {

    public enum UniformType {
        U1i,
        U1f,
        U2fv,
        U1fv,
        UMatrix4fv
    };

    //The uniform type
    private UniformType type;

    //The uniform location
    private int location;

    /**
     * Looked up once; the program must be linked. A name that is not an active uniform gives -1,
     * and uploads to -1 are ignored.
     */
    public GlUniform(String name, UniformType type, int program) {
        this.type = type;

        //Getting the location of the uniform
        location = GLES20.glGetUniformLocation(program, name);

    }

    //Method to set values to the uniform
    public void setValue(float data) {
        //Setting the single value to the uniform
        switch (type) {
            // The cast truncates: 2.7f sets 2.
            case U1i:
                GLES20.glUniform1i(location, (int) data);
                break;
            case U1f:
                GLES20.glUniform1f(location, data);
                break;
            // As GLSL's vec2(x) and mat4(x): both components, or the diagonal, take the value.
            case U2fv:
                GLES20.glUniform2fv(location, 1, new float[]{data, data}, 0);
                break;
            case UMatrix4fv:
                GLES20.glUniformMatrix4fv(location, 1, false, new float[]{data, 0, 0, 0, 0, data, 0, 0, 0, 0, data, 0, 0, 0, 0, data}, 0);
        }
    }

    //Setting float array
    public void setValue(float[] data) {
        //Setting the value of array to the uniform
        switch (type) {
            // Count is 1, so data needs 2 floats here and 16 for the matrix; other types do
            // nothing.
            case U2fv:
                GLES20.glUniform2fv(location, 1, data, 0);
                break;
            case UMatrix4fv:
                GLES20.glUniformMatrix4fv(location, 1, false, data, 0);
                break;
            case U1fv:
                GLES20.glUniform1fv(location, 1, data, 0);
        }
    }

}
