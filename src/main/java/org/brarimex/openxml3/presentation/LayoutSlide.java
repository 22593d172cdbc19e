/*
 * Resolves default text formatting for placeholder shapes in a slide layout part. Each font lookup
 * finds a p:sp by its placeholder idx and/or type with an XPath query. It then reads
 * txBody/lstStyle/lvlNpPr/defRPr and, in most methods, retries with lvl1pPr when a level above 1
 * has no entry. The master slide is found lazily from the layout's relationships and read from the
 * presentation's source zip; the theme comes from that master.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.SlideUtils;
import org.brarimex.openxml3.utils.XmlUtils;

class LayoutSlide extends BaseSlide
{
    // Private data members.
    private MasterSlide _masterSlide;
    
    /**
     * The pattern starts at the first "slideMaster" and matches greedily up to the last
     * character-plus-"xml". For the target "../slideMasters/slideMaster1.xml", group 1 is
     * "slideMasters/slideMaster1.xml".
     */
    private static final Pattern   MASTER_SLIDE_REGEXP = Pattern.compile ("(slideMaster.*.xml)");
    /**
     * Returned by getBaseRelsUri; it is a path prefix ending in the layout file stem, not a
     * complete part name.
     */
    private static final String LAYOUT_SLIDE_RELS_URI	 = "ppt/slideLayouts/_rels/slideLayout";

    // Constructors.
    
    /**
     * Class constructor.
     * 
     * @param presentation owning this layout slide.
     * @param layoutSlideInputStream input of this layout slide.
     * @param layoutSlideUri URI reference to this object.
     */
    public LayoutSlide (
        final Presentation presentation, 
        final InputStream  layoutSlideInputStream,
        final String       layoutSlideUri)
    {
        super (presentation, layoutSlideInputStream, layoutSlideUri);
    }
    
    // Public methods.
    
    public Color getFontColor (Portion portion, String type, long shapeIndex, int level)
    {
        Color     fontColor            = null;
        Element   layoutSlideElement   = getLayoutSlideElement ();
        Element   shapeElement         = null;

        // With no type, the placeholder is matched on idx alone, using shapeIndex exactly as
        // given.
        if (type == null)
        {
        	 shapeElement = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@idx=\"" + shapeIndex+ "\"]]");
        }
        else
        {
            // With a type, idx is added to the query only for a real index; otherwise the first
            // placeholder of that type is taken.
            if(shapeIndex != Shape.NO_SHAPE_INDEX)
            {
                shapeElement = (Element)layoutSlideElement.selectSingleNode	
                        ("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type + "\"][@idx=\"" + shapeIndex + "\"]]");            	
            }
            else
            {
                shapeElement =(Element)layoutSlideElement.selectSingleNode
                		("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type + "\"]]");
            }
            
        }
        
        if (shapeElement != null)
        {
            // The level number is part of the element name, so level 3 reads
            // lstStyle/lvl3pPr/defRPr.
            Element defElement =  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            
            // This is the fallback to level 1 for deeper levels: level 3 with no lvl3pPr entry
            // reads lvl1pPr instead. defElement can still be null after the retry.
            if(level >1 && defElement ==null)
            {
            	level=1;
            	defElement=  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            }
           
            // The run properties element and the child name solidFill are passed to FontHelper,
            // which decides the color for the portion.
            fontColor = FontHelper.getFontColor(portion, defElement, new String[]{"solidFill"});
        }
        
        return fontColor;
    }

    public int getFontHeight (
        final String type,
        long   shapeIndex,
        int              level)
    {
        // 18 is returned unchanged when no shape, no defRPr or no sz attribute is found.
        int  fontHeight         		= 18;
        Element layoutSlideElement 	= getLayoutSlideElement ();
        Element shapeElement       	= null;
        Element fontFormatElement  	= null;
        
        if (type == null)
        {
        	 shapeElement = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@idx=\"" + shapeIndex+ "\"]]");
        }
        else
        {
        	 // Unlike getFontColor, a given type ignores shapeIndex here and takes the first
        	 // placeholder of that type.
        	 shapeElement = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type+ "\"]]");
        }
        
        if (shapeElement != null)
        {
        	fontFormatElement = XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            if(level >1 && fontFormatElement ==null)
            {
            	level=1;
            	fontFormatElement=  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            }
            
            if(fontFormatElement !=null)
            {
             	Attribute 	fontHeightAtt = fontFormatElement.attribute("sz"); 	
            	if (fontHeightAtt !=null)
                {
            		// sz is in hundredths of a point, and integer division truncates: sz="2450"
            		// gives 24. A non-numeric value makes parseInt throw NumberFormatException.
            		fontHeight= Integer.parseInt(fontHeightAtt.getValue())/100;
                }         	
            }

        }
        
        return fontHeight;
    }  

    /**
     * Gets the master slide related to this slide.
     * 
     * @return the MasterSlide instance mapped to this slide.
     */
    public MasterSlide getMasterSlide ()
    {
        // The master is cached only once found. If no relationship matches, the field stays null
        // and the relationships are scanned again on the next call.
        if (_masterSlide == null)
        {
		    Element      relsElement          = getRels ();
		    List<Element> relationships = XmlUtils.selectNodes (relsElement, "Relationship");
		    String       relationshipVal;
		    Matcher      masterMatcher;

		    for (Element relationship : relationships)
		    {
		        relationshipVal = relationship.attributeValue ("Target");
		        
		        masterMatcher = MASTER_SLIDE_REGEXP.matcher (relationshipVal);
		        
		        // Master found.
		        if (masterMatcher.find ())
		        {
		            // The matched text is turned into a part path by the overload below.
		            // "slideMasters/slideMaster1.xml" becomes "ppt/slideMasters/slideMaster1.xml".
		            _masterSlide = getMasterSlide (masterMatcher.group (1));
		            break;
		        }		        
		    }
        }
        
        return _masterSlide;
    }

	
	/**
	 * Returns an empty string when nothing is found. This includes the case of a null type with
	 * NO_SHAPE_INDEX, where no branch builds a query and shapeElement stays null. fontStyle names
	 * the defRPr attribute whose raw text is returned.
	 */
	public String getFontStyle (String type, long shapeIndex, String fontStyle, int level)
    {
        String     styleValueStr    	   = "";
        Element    layoutSlideElement  		 = getLayoutSlideElement ();
        Element    shapeElement        		 = null;
        Element    fontFormatElement         = null;
	
        // The three branches cover index only, type plus index, and type only.
        if (type == null && shapeIndex != Shape.NO_SHAPE_INDEX)
        {
        	shapeElement = (Element)layoutSlideElement.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@idx=\"" + shapeIndex+ "\"]]");
        }
        else if (type != null && shapeIndex != Shape.NO_SHAPE_INDEX)
        {
        	shapeElement = (Element)layoutSlideElement.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + 
        					   type+ "\"][@idx=\"" + shapeIndex+ "\"]]");
        }
        else if (type != null && shapeIndex == Shape.NO_SHAPE_INDEX)
        {
            shapeElement = (Element)layoutSlideElement.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type+ "\"]]");
        }
                    
        if (shapeElement != null)
        {
        	fontFormatElement = XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            if(level >1 && fontFormatElement ==null)
            {
            	level=1;
            	fontFormatElement=  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            }
            
            if(fontFormatElement !=null)
            {
              	// The attribute value is returned as written; for "b" that may be "1", "0", "true"
              	// or "false".
              	Attribute   fontSyleAtt = fontFormatElement.attribute(fontStyle);
            	if (fontSyleAtt !=null)
                {
                    styleValueStr = fontSyleAtt.getValue();
                }         		
            }

        }
        return styleValueStr;
    }
    

	/**
	 * Matches the placeholder by idx only. isAttLevel chooses whether styleName is looked up as a
	 * defRPr attribute or as a child element; for example, a solidFill child with isAttLevel
	 * false.
	 */
	public boolean isFontFormatDefined(long shapeIndex, boolean isAttLevel, String styleName, int level)
	{
		boolean    fontFormatDefined = false;
        Element    layoutSlideElement    = getLayoutSlideElement ();
		Element    shapeElement             = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@idx=\"" + shapeIndex+ "\"]]");
		Element    fontFormatElement               = null;
	
		if (shapeElement != null)
        {
        	fontFormatElement = XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            if(level >1 && fontFormatElement ==null)
            {
            	level=1;
            	fontFormatElement=  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            }
            
            if(fontFormatElement !=null)
            {
            	if(isAttLevel)
            	{
            		String  styleAtt = fontFormatElement.attributeValue(styleName);
                	if (styleAtt !=null)
                    {
                		fontFormatDefined=true;
                    }  	 
            	}
            	else
            	{
            		Element  styleElement = fontFormatElement.element(styleName);
                	if (styleElement !=null)
                    {
                		fontFormatDefined=true;
                    } 
            	}

            }

        }
		return fontFormatDefined;
	}
	/**
	 * The type is always part of the query here, so a null type builds a query that compares
	 * against the text "null".
	 */
	public boolean isFontFormatDefined(String type, long shapeIndex, boolean isAttLevel, String styleName, int level)
	{
		boolean    fontFormatDefined    = false;
        Element    layoutSlideElement    = getLayoutSlideElement ();
		Element    shapeElement         = null ;
		
		if(shapeIndex != Shape.NO_SHAPE_INDEX)
        {
			shapeElement = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type + "\"][@idx=\"" + shapeIndex + "\"]]");            	
        }
        else
        {
        	shapeElement = (Element)layoutSlideElement.selectSingleNode	
        			("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type + "\"]]");
        }
		Element    fontFormatElement        = null;
	
		if (shapeElement != null)
        {
        	// Unlike the other lookups, there is no retry with lvl1pPr here, so a missing deeper
        	// level yields false.
        	fontFormatElement = XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
           
            if(fontFormatElement !=null)
            {
            	if(isAttLevel)
            	{
            		String  styleAtt = fontFormatElement.attributeValue(styleName);
                	if (styleAtt !=null)
                    {
                		fontFormatDefined=true;
                    }  	 
            	}
            	else
            	{
            		Element  styleElement = fontFormatElement.element(styleName);
                	if (styleElement !=null)
                    {
                		fontFormatDefined=true;
                    } 
            	}

            }

        }
		return fontFormatDefined;
	
	}

    /**
     * Delegates with attribute name "b"; see getFontStyleInternal for which values count as set.
     */
    public boolean isFontBold (final String type, long shapeIndex, int level)
    {
        // Bold counts as set only when the b attribute is 1 or true.
        return getFontStyleInternal(type, shapeIndex, "b", level);
    }


    /**
     * Checks if Italic is set at layout level for the specified shape.
     * 
     * @param shapeIndex to check.
     * 
     * @return true if italic is set at layout level, false otherwise.
     */

    public boolean isFontItalic (final String type, long shapeIndex, int level)
    {
        // Same rules as isFontBold, using the "i" attribute.
        return getFontStyleInternal(type, shapeIndex, "i", level);
    }
    

    // Protected methods.
    
    @Override
    protected String getBaseRelsUri ()
    {
        return LAYOUT_SLIDE_RELS_URI;
    }

    /**
     * A layout acts as its own layout slide, so lookups that go through getLayoutSlide stay on
     * this part.
     */
    @Override
    protected LayoutSlide getLayoutSlide ()
    {
        return this;
    }
    
    /**
     * Gets the slide layout document element instance related to this Slide.
     * 
     * @return slide Document element.
     */
    protected Element getLayoutSlideElement ()
    {
        return getSlideDocument ().getRootElement ();
    }

    /**
     * Gets the master slide instance handling the specified relationship value.
     * 
     * @param relationshipVal to use.
     * @return the MasterSlide instance.
     */
    protected MasterSlide getMasterSlide (final String relationshipVal)
    {
        MasterSlide masterSlide = null;
        ZipFile     zipFile     = null;
        
        try
        {
            // Each call opens the presentation's source file as a zip again. The master entry is
            // read into a new MasterSlide before the stream and the zip are closed.
            zipFile = new ZipFile(getPresentation().getSourceFile());
            // Relationship targets are resolved against "ppt/", which the pattern match above
            // relies on.
            String               masterSlidePath  = "ppt/" + relationshipVal;
            ZipArchiveEntry masterEntry      = zipFile.getEntry (masterSlidePath);
            InputStream          masterInput      = zipFile.getInputStream (masterEntry);

            masterSlide = new MasterSlide (getPresentation (), masterInput, masterSlidePath);
            masterInput.close();
            zipFile.close();
        }
        catch (Exception exception)
        {
            // Any failure, such as a missing entry or a parse error, is rethrown unchecked. Its
            // message is the LayoutSlide.0 text formatted with this slide's id, and the cause is
            // kept.
            throw new RuntimeException (
                String.format (
                    Messages.getString ("LayoutSlide.0"), 
                    getSlideId () ), 
                exception);
        }
        finally
        {
            // Runs on both paths. It releases the zip when an exception skipped the explicit close
            // above.
            ZipFile.closeQuietly (zipFile);
        }
        
        return masterSlide;
    }

    @Override
    protected Theme getTheme ()
    {
        // The theme is taken from the master, so this call triggers the lazy master lookup.
        return getMasterSlide ().getTheme ();      
    }

    @Override
    protected boolean isUserDefinedGraphicFrame (final Element graphicFrameElement)
    {
        return SlideUtils.isUserDefinedGraphicFrame (graphicFrameElement);
    }
    
    @Override
    protected boolean isUserDefinedShape (final Element shapeElement)
    {
        return SlideUtils.isUserDefinedShape (shapeElement);
    }

    /**
     * Checks if the specified style is set to 1 or true at layout level.
     * 
     * @param shapeIndex to check.
     * @param styleName to check.
     * 
     * @return true if specified style is set at layout level, false otherwise.
     */
    private boolean getFontStyleInternal (final String type, long shapeIndex, String styleName, int level)
    {
        boolean    styleValueBool   		 = false;
        Element    layoutSlideElement  		 = getLayoutSlideElement ();
        Element    shapeElement        		 = null;
        Element    fontFormatElement         = null;
	
        // As in getFontHeight, a given type ignores shapeIndex.
        if (type == null)
        {
        	shapeElement = (Element)layoutSlideElement.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@idx=\"" + shapeIndex+ "\"]]");
        }
        else
        {
            shapeElement = (Element)layoutSlideElement.selectSingleNode("//p:sp[p:nvSpPr/p:nvPr/p:ph[@type=\"" + type+ "\"]]");
        }

        if (shapeElement != null)
        {
        	fontFormatElement = XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            if(level >1 && fontFormatElement ==null)
            {
            	level=1;
            	fontFormatElement=  XmlUtils.selectSingleNode(shapeElement,new String[]{"txBody","lstStyle","lvl"+level+"pPr","defRPr"});
            }
            
            if(fontFormatElement !=null)
            {
            	Attribute  fontSyleAtt = fontFormatElement.attribute(styleName);
            	if (fontSyleAtt !=null)
                {
            		// Only the exact strings "1" and "true" count as set; "0", "false" and "TRUE"
            		// all give false.
            		styleValueBool = fontSyleAtt.getValue().equals("1") || fontSyleAtt.getValue().equals("true");
                }          	
            }

        }
        return styleValueBool;
    }
}
