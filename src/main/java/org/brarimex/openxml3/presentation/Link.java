package org.brarimex.openxml3.presentation;

/**
 * Object representing a hyper link.
 * <p>
 * 
 * In the MS PowerPoint UI, a hyper link is displayed on-screen whenever there is a mouse
 * click or a hover action on selected text, shapes and images. A hyper link may also
 * be set to run a selected program or play a selected sound when activated. A hyper
 * link contains the target of a URI that points to an external resource such as a web
 * page, document or slide within the presentation. 
 * 
 */
public class Link
{
	// Internal hyper link type.
    public static final String TYPE_INTERNAL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
    
    // External hyper link type.
    public static final String TYPE_EXTERNAL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";

    // Private data members.
    private String _action     = "";
    /**
     * Fields start as "" so getters return an empty string rather than null until a setter stores
     * another value. Setters store null as given.
     */
    private String _target     = "";
    private String _tooltip    = "";
    private String _targetMode = "";

    // Public methods.

    /**
     * Gets the action related to this link.
     * 
     * @return the action value.
     */
    public String getAction ()
    {
        return _action;
    }

    /**
     * Gets the target of this link.
     * 
     * @return the target value.
     */
    public String getTarget ()
    {
        return _target;
    }

    /**
     * Gets the target mode of this link.
     * 
     * @return the target mode value.
     */
    public String getTargetMode ()
    {
        return _targetMode;
    }


    /**
     * Get the tool tip for this link.
     * 
     * @return the tooltip value.
     */
    public String getTooltip ()
    {
        return _tooltip;
    }

    /**
     * Sets the action for this link.
     * 
     * @param action value.
     */
    public void setAction (final String action)
    {
        _action = action;
    }

    /**
     * Sets the target for this link.
     * 
     * @param target value.
     */
    public void setTarget (final String target)
    {
        _target = target;
    }
    
    /**
     * Sets the target mode for this link.
     * 
     * @param targetMode value.
     */
    public void setTargetMode (final String targetMode)
    {
        _targetMode = targetMode;
    }

    /**
     * Sets the tooltip for this link.
     * 
     * @param tooltip value.
     */
    public void setTooltip (final String tooltip)
    {
        _tooltip = tooltip;
    }
}
