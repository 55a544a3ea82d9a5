/*
 * Holds two strings fixed at construction; with no setters, a pair keeps its values for its whole
 * life.
 */
package pl.net.zentator.shellymqtt;

/**
 * Two strings kept together, such as an MQTT topic and its message.
 */
public class StringPair {

    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
