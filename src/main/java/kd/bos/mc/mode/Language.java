/*
 * Mutable model of a language with id, number and name. Tenant keeps a list of these plus a
 * default-language id.
 */
package kd.bos.mc.mode;

/**
 * 语言（mc_language）
 */
public class Language {

    private long id;
    private String number;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
