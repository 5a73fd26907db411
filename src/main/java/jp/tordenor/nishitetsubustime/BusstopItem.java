/*
 * Plain bean for one stop search result. Setters fill it field by field and getters read it back
 * with no checks, so any string field stays null and the icon stays 0 until it is set.
 */
package jp.tordenor.nishitetsubustime;

/**
 * One stop found by the bus stop search: its icon resource id, name, code and city.
 */
public class BusstopItem {

    private int icon;
    private String name, code, city;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
