/*
 * A mutable holder of run formatting that is filled through setters and read back through getters.
 * Every flag starts false, and size and escapement start at zero. The public no-argument
 * constructor creates an Underline, but the name constructor leaves the underline null. Callers of
 * getUnderline must therefore handle null for fonts built from a name. The major flag is read and
 * written only within this package.
 */
package org.brarimex.openxml3.presentation;

public class Font {

    /**
     * Default value of the escapement field.
     */
    public static final short NO_ESCAPEMENT = 0;

    private String _name;
    private int _size = 0;

    private boolean _italic = false;
    private boolean _bold = false;
    private boolean _shadow = false;

    private Underline _underline;

    private boolean _allCaps = false;
    private boolean _smallCaps = false;

    private boolean _strikeThrough = false;

    private int escapment = NO_ESCAPEMENT;

    /**
     * Package-private flag; code outside this package cannot read or set it.
     */
    private boolean _major = false;

    public Font() {
        _underline = new Underline();
    }

    Font(String name) {
        _name = name;
    }

    public int getEscapment() {
        return escapment;
    }

    public String getName() {
        return _name;
    }

    public int getSize() {
        return _size;
    }

    public Underline getUnderline() {
        return _underline;
    }

    public boolean isAllCaps() {
        return _allCaps;
    }

    public boolean isBold() {
        return _bold;
    }

    public boolean isItalic() {
        return _italic;
    }

    public boolean isShadow() {
        return _shadow;
    }

    public boolean isSmallCaps() {
        return _smallCaps;
    }

    public boolean isStrikeThrough() {
        return _strikeThrough;
    }

    public void setAllCaps(boolean allCaps) {
        this._allCaps = allCaps;
    }

    public void setBold(boolean bold) {
        this._bold = bold;
    }

    public void setEscapment(int escapment) {
        this.escapment = escapment;
    }

    public void setItalic(boolean italic) {
        this._italic = italic;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setShadow(boolean shadow) {
        this._shadow = shadow;
    }

    public void setSize(int size) {
        this._size = size;
    }

    public void setSmallCaps(boolean smallCaps) {
        this._smallCaps = smallCaps;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this._strikeThrough = strikeThrough;
    }

    public void setUnderline(Underline underline) {
        _underline = underline;
    }

    boolean isMajor() {
        return _major;
    }

    void setMajor(boolean major) {
        this._major = major;
    }
}
