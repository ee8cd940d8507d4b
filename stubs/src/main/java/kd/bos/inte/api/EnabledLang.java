// Host platform stand-in: a language the tenant enabled: its number (the locale) and name.
package kd.bos.inte.api;

public class EnabledLang {
    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }
}
