/*
 * Groups four strings that are set together in the constructor. It is Serializable, so instances
 * can be written with Java serialization.
 */
package app.data;

import java.io.Serializable;

public class InfoPair implements Serializable {
    public String first;
    public String second;
    public String third;
    public String fourth;

    public InfoPair(String first, String second, String third, String fourth){
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
