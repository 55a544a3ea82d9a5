/*
 * Value object for one settings list entry. It holds a type code, a name, and either a description
 * or a switch state, depending on which constructor is used. The color fields and entryID are
 * never assigned in this class, so the color getters return 0 and toString prints entryID as null.
 */
package pl.net.zentator.shellymqtt;

public class SettingsEntry {

    private String name;
    private int entryType;
    private String description;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private boolean switchState;
    private String entryID;

    /**
     * Text entry: switchState keeps its default false.
     */
    public SettingsEntry(int entry_type, String name, String description) {
        this.entryType = entry_type;
        this.name = name;
        this.description = description;
    }

    /**
     * Switch entry: description stays null, so getDescription returns null for these entries.
     */
    public SettingsEntry(int entry_type, String name, boolean enabled) {
        this.entryType = entry_type;
        this.name = name;
        this.switchState = enabled;
    }

    public int getColorBlue() {
        return colorBlue;
    }

    public int getColorGreen() {
        return colorGreen;
    }

    public int getColorRed() {
        return colorRed;
    }

    public String getDescription() {
        return description;
    }

    public int getEntryType() {
        return entryType;
    }

    public String getName() {
        return name;
    }

    public boolean isSwitchState() {
        return switchState;
    }

    @Override
    public String toString() {
        return "azimuth_settings{" +
                "entryType=" + entryType +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", color_red=" + colorRed +
                ", color_green=" + colorGreen +
                ", color_blue=" + colorBlue +
                ", switchState=" + switchState +
                ", entryID=" + entryID +
                '}';
    }
}
