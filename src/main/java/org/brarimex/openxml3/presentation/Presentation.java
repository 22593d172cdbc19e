/*
 * Loads a pptx package, walks its slide masters, notes masters, slides and notes slides with a
 * PresentationVisitor, and writes the result back out as a zip. The constructor reads the part
 * lists and the presentation language from the source and opens a temporary working zip. Each
 * non-read-only walk writes the edited parts into that zip and records their entry names in a
 * shared list. save then copies every source entry not in that list into the working zip, closes
 * it, and streams the finished file out, so non-read-only accept calls must come before save.
 * dispose closes the streams and deletes the working file.
 */
package org.brarimex.openxml3.presentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.openxml3.utils.OpenXmlUtils;
import org.brarimex.openxml3.utils.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Presentation
{
    /**
     * Classpath resource read by getTableStyle on first use.
     */
    private static final String        TABLE_STYLES               = "/tableStyles.xml";

    private static final Logger        _logger                    = LoggerFactory.getLogger(Presentation.class);

    /**
     * Matched with find against relationship targets, so any target containing this text counts as
     * a slide; the master pattern below works the same way.
     */
    private static final String        SLIDE_NAME_REGEXP          = "slides/slide";

    private static final String        MASTER_SLIDE_NAME_REGEXP   = "slideMasters/slideMaster";
    
    /**
     * Captures the first run of digits in a part name, which is the sort key in sortSlides; for
     * slides/slide12.xml it captures 12.
     */
    private static final String        SLIDE_NUMBER_REGEXP        = "(\\d+)";

    private static final Pattern       SLIDE_NAME_PATTERN         = Pattern.compile(SLIDE_NAME_REGEXP);

    private static final Pattern       MASTER_SLIDE_NAME_PATTERN  = Pattern.compile(MASTER_SLIDE_NAME_REGEXP);
    
    private static final Pattern       SLIDE_NUMBER_PATTERN       = Pattern.compile(SLIDE_NUMBER_REGEXP);

    /**
     * Prepended by saveEntryXML because the element text from asXML carries no declaration; the
     * bytes are encoded as UTF-8 to match it.
     */
    private static final String        XML_HEADER                 = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    /**
     * Prefix of the temporary working zip; the source file name becomes the suffix.
     */
    private static final String        WORKING_PPTX_FILE          = "workingPPTX";

    private static final String        SAVING_PPTX_FILE           = "savingPPTX";

    /**
     * Kept when presentation.xml has no usable lang attribute.
     */
    private static final String        DEFAULT_PRESENTATION_LANGUAGE = "en-US";

    private File                       _sourceFile;

    /**
     * Zip entry names already written to the working zip. save skips these when it copies from the
     * source, so each recorded part appears once, in its edited form.
     */
    private List<String>               _savedEntries;

    /**
     * Relationship targets of slides, relative to the ppt folder and sorted by number; the
     * iterators prepend ppt/ to get entry names.
     */
    private List<String>               _slidesNames;

    private List<String>               _masterSlideNames;

    /**
     * Temporary zip that receives edited parts during accept and the untouched parts during save;
     * dispose deletes it.
     */
    private File                       _workingFile;

    private FileOutputStream           _fileOutputStream;

    /**
     * Open from construction until save or dispose closes it; every write into the working zip
     * goes through this one stream.
     */
    private ZipArchiveOutputStream     _zipOutputStream;

    /**
     * Root of presentation.xml, parsed once in preParse and read by getFontStyle and the language
     * lookup.
     */
    private Element                    _presentationElement;

    private String                     _presentationLanguage;

    /**
     * Loaded lazily by getTableStyle.
     */
    private TableStyle                 _tableStyle;

    /**
     * Constructor
     * 
     * @param sourceFile
     *            pptx-file
     * @exception RuntimeException
     *                if source file does not exist
     */
    public Presentation(File sourceFile)
    {
        _sourceFile = sourceFile;
        // Set before preParse so the language lookup replaces it only when it finds a non-blank
        // normalized value.
        _presentationLanguage = DEFAULT_PRESENTATION_LANGUAGE;

        // preParse runs before any temp file is created, so an unreadable source throws without
        // leaving a working file behind.
        preParse(sourceFile);

        _savedEntries = new ArrayList<String>();

        try
        {
            // The temp name is the prefix, some generated characters, then the source file name.
            _workingFile = File.createTempFile(WORKING_PPTX_FILE, sourceFile.getName());
            _fileOutputStream = new FileOutputStream(_workingFile);
            _zipOutputStream = new ZipArchiveOutputStream(_fileOutputStream);
        }
        catch (Exception e)
        {
            // Wraps the checked I/O failure so the constructor needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    public void accept(PresentationVisitor visitor, boolean readOnly) throws Exception
    {
        // Parts are visited in a fixed order: masters, notes masters, slides, notes slides. A
        // start value of SKIP or STOP returns without calling visitPresentaionEnd. Any other value
        // skips the parts but still calls it.
        switch (visitor.visitPresentationStart(this))
        {
        case VisitorAction.CONTINUE:
            iterateMasterSlides(visitor, readOnly);
            iterateNotesMasterSlides(visitor, readOnly);
            iterateSlides(visitor, readOnly);
            iterateNotesSlides(visitor, readOnly);
            break;
        case VisitorAction.SKIP:
        case VisitorAction.STOP:
            return;
        }

        visitor.visitPresentaionEnd(this);

    }

    public void dispose()
    {
        // closeQuietly swallows I/O errors, so this still runs through after save has already
        // closed the zip stream; the file is deleted only after its streams are closed.
        IOUtils.closeQuietly(_zipOutputStream);
        IOUtils.closeQuietly(_fileOutputStream);
        FileUtils.deleteQuietly(getWorkingFile());
    }

    public File getSourceFile()
    {
        return _sourceFile;
    }

    public void save()
    {
        File temp = null;

        try
        {

            // save(File) truncates its target before save(OutputStream) reopens the source zip, so
            // writing straight to the source would destroy the entries still to be copied. The
            // result goes to a temp file first and is then copied over the source.
            temp = File.createTempFile(SAVING_PPTX_FILE, getSourceFile().getName());
            save(temp);
            FileUtils.copyFile(temp, getSourceFile());

        }
        catch (IOException e)
        {
            throw new RuntimeException(Messages.getString("Presentation.7"), e);//$NON-NLS-1$
        }
        finally
        {
            // Runs on success and on failure; deleteQuietly accepts null, which covers a failing
            // createTempFile.
            FileUtils.deleteQuietly(temp);
        }
    }

    /**
     * Save the pptx in a target File
     * 
     * @param targetPresentation
     *            the target File
     * @throws RuntimeException
     *             if the target file does not exist or the pptx file in the source is corrupted
     */
    public void save(File targetPresentation)
    {
        OutputStream stream = null;
        try
        {
            // Opening the stream creates or truncates the target file.
            stream = new FileOutputStream(targetPresentation);

            save(stream);
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException(Messages.getString("Presentation.8"), e);//$NON-NLS-1$
        }
        finally
        {
            // The target stream is closed here, whereas save(OutputStream) leaves its argument
            // open.
            IOUtils.closeQuietly(stream);
        }

    }

    /**
     * Save the pptx in the specify output stream
     * 
     * @param outputStream
     *            the output stream
     * @throws RuntimeException
     *             if the pptx file in the source is corrupted
     */

    public void save(OutputStream outputStream)
    {
        // This is the shared working-zip stream; outputStream only receives the finished working
        // file at the end.
        ZipArchiveOutputStream zipOut = this.getZipOutputStream();

        try
        {
            ZipFile zipFile = new ZipFile(getSourceFile());
            Enumeration<? extends ZipArchiveEntry> allEntries = zipFile.getEntries();
            ZipArchiveEntry entry = null;

            // copy every source entry that has not already been written to the working zip
            while (allEntries.hasMoreElements())
            {
                entry = allEntries.nextElement();
                String entryName = entry.getName();
                // A fresh entry carrying only the name is used, so no other metadata of the source
                // entry is copied onto it.
                ZipArchiveEntry ze = new ZipArchiveEntry(entryName);

                // Matching is by exact entry name against what the iterators recorded, so a part
                // written during accept is not added a second time.
                if (isEntrySaved(entryName))
                {
                    continue;
                }

                // other entries should be processed as they were
                InputStream entryInputStream = null;

                entryInputStream = zipFile.getInputStream(entry);
                zipOut.putArchiveEntry(ze);
                IOUtils.copy(entryInputStream, zipOut);
                entryInputStream.close();
                zipOut.closeArchiveEntry();
            }

            zipOut.flush();
            // Closing finishes the archive so the working file is complete before it is read
            // below. It also ends all writing through this stream, which makes save the last step.
            zipOut.close();
            zipFile.close();

            // outputStream
            InputStream in = new FileInputStream(getWorkingFile());
            // Only the finished bytes are copied; outputStream stays open for the caller.
            IOUtils.copy(in, outputStream);
            in.close();

        }
        catch (IOException e)
        {
            throw new RuntimeException(Messages.getString("Presentation.9"), e);//$NON-NLS-1$
        }

    }

    private List<String> getMasterSlideNames()
    {
        return _masterSlideNames;
    }

    private List<String> getSavedEntries()
    {
        return _savedEntries;
    }

    private List<String> getSlidesNames()
    {
        return _slidesNames;
    }

    /**
     * Get slides names from presentation relations
     * 
     * @param presentationRelsElement
     *            presentation relations Element
     * @param pattern
     *            pattern to check slide name
     * @return
     */
    private List<String> getSlidesNames(Element presentationRelsElement, Pattern pattern)
    {
        // Direct Relationship children of the rels root, in document order before sorting.
        List<Element> relationships = presentationRelsElement.elements("Relationship");

        List<String> result = new ArrayList<String>();

        for (Element relatinship : relationships)
        {
            // The target is relative to the ppt folder, for example slides/slide3.xml.
            String slideName = relatinship.attributeValue("Target");

            Matcher matcher = pattern.matcher(slideName);

            // find, not matches: the pattern may occur anywhere in the target.
            if (matcher.find())
            {
                result.add(slideName);
            }
        }

        sortSlides(result);

        return result;
    }

    private File getWorkingFile()
    {
        return _workingFile;
    }

    private ZipArchiveOutputStream getZipOutputStream()
    {
        return _zipOutputStream;
    }

    private boolean isEntrySaved(String entry)
    {
        // Linear search, so each check costs time in proportion to the number of saved parts.
        return getSavedEntries().contains(entry);
    }

    /**
     * For each master: CONTINUE from visitMasterSlideStart descends into its content, and SKIP
     * skips to the next master without saving it. STOP, or a false result from accept, stops the
     * whole walk. A skipped master keeps its source version, because save copies it.
     */
    private void iterateMasterSlides(PresentationVisitor visitor, boolean readOnly) throws Exception
    {
        // Each iterator opens its own reader on the source file, so it always reads the original
        // parts and never the edits already in the working zip.
        ZipFile zipFile = new ZipFile(getSourceFile());
        List<String> savedEntries = getSavedEntries();
        List<String> slides = getMasterSlideNames();
        ZipArchiveOutputStream zipOut = this.getZipOutputStream();

        for (String slideName : slides)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(String.format(Messages.getString("Presentation.3"), slideName));//$NON-NLS-1$
            }

            // The targets are relative to ppt, so ppt/ is prepended to form the zip entry name.
            ZipArchiveEntry zipedSlide = zipFile.getEntry("ppt" + "/" + slideName);

            // The master is built from the source entry's stream and its full entry name; the save
            // steps below record that name.
            MasterSlide masterSlide = new MasterSlide(this, zipFile.getInputStream(zipedSlide), zipedSlide.getName());

            switch (visitor.visitMasterSlideStart(masterSlide))
            {
            case VisitorAction.CONTINUE:
                if (!masterSlide.accept(visitor, readOnly))
                {
                    zipFile.close();
                    return;
                }
                break;
            case VisitorAction.SKIP:
                continue;
            case VisitorAction.STOP:
                zipFile.close();
                return;
            }

            // SKIP or STOP from the end hook comes after the content walk and also bypasses
            // saving, so any edits made to this master are dropped.
            switch (visitor.visitMasterSlideEnd(masterSlide))
            {
            case VisitorAction.CONTINUE:
                break;
            case VisitorAction.SKIP:
                continue;
            case VisitorAction.STOP:
                zipFile.close();
                return;
            }

            // if readOnly is true, the save method does not works (to improve performance)
            if (!readOnly)
            {
                // Writes the master XML and its rels, then each layout's XML and frame data, then
                // the master's own frame data. Every written name is recorded so that save does
                // not also copy the source version.
                saveEntryXML(zipOut, new ZipArchiveEntry(masterSlide.getSlideName()), masterSlide.getSlideDocument()
                        .getRootElement());
                saveEntryXML(zipOut, new ZipArchiveEntry(masterSlide.getRelsName()), masterSlide.getRels());

                List<LayoutSlide> layoutSlides = masterSlide.getLayoutSlides();

                for (LayoutSlide layoutSlide : layoutSlides)
                {
                    saveEntryXML(zipOut, new ZipArchiveEntry(layoutSlide.getSlideName()), layoutSlide.getSlideDocument()
                            .getRootElement());
                    saveGraphiscFrameData(layoutSlide, zipOut);

                    // Only the layout XML is recorded; layout rels are not written here, so save
                    // copies them from the source.
                    savedEntries.add(layoutSlide.getSlideName());
                }

                saveGraphiscFrameData(masterSlide, zipOut);

                savedEntries.add(masterSlide.getSlideName());
                savedEntries.add(masterSlide.getRelsName());
            }
        }

        zipFile.close();
    }

    private void iterateNotesMasterSlides(PresentationVisitor visitor, boolean readOnly) throws Exception
    {
        // There is only one notesMasterSlide. However, it is possible to have more than one in some pptx files.
        ZipFile zipFile = new ZipFile(getSourceFile());
        List<String> masterSlides = getMasterSlideNames();

        // Notes masters are found by probing numbered entry names, not relationships, and the
        // probe count is the number of slide masters. With 2 masters, only notesMaster1.xml and
        // notesMaster2.xml are tried.
        for (int notesIndex = 1; notesIndex <= masterSlides.size(); notesIndex++)
        {
            ZipArchiveEntry zipedNotesMaster = zipFile.getEntry("ppt/notesMasters/notesMaster" + notesIndex + ".xml");
            
            // A missing number is passed over without any visitor call.
            if (zipedNotesMaster != null)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(String.format(Messages.getString("Presentation.0"), notesIndex));//$NON-NLS-1$
                }

                NotesMasterSlide notesMasterSlide = new NotesMasterSlide(this,
                        zipFile.getInputStream(zipedNotesMaster), zipedNotesMaster.getName());

                switch (visitor.visitNotesMasterSlideStart(notesMasterSlide))
                {
                case VisitorAction.CONTINUE:
                    if (!notesMasterSlide.accept(visitor, readOnly))
                    {
                        zipFile.close();
                        return;
                    }
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    zipFile.close();
                    return;
                }

                switch (visitor.visitNotesMasterSlideEnd(notesMasterSlide))
                {
                case VisitorAction.CONTINUE:
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    zipFile.close();
                    return;
                }

                if (!readOnly)
                {
                    // if readOnly is true, the save method does not works (to improve performance)
                    saveEntryXML(getZipOutputStream(), new ZipArchiveEntry(notesMasterSlide.getSlideName()),
                            notesMasterSlide.getSlideDocument().getRootElement());
                    saveEntryXML(getZipOutputStream(), new ZipArchiveEntry(notesMasterSlide.getRelsName()),
                            notesMasterSlide.getRels());

                    // Unlike notes slides, a notes master also gets its rels and its
                    // graphics-frame data written.
                    saveGraphiscFrameData(notesMasterSlide, getZipOutputStream());

                    this.getSavedEntries().add(notesMasterSlide.getSlideName());
                    this.getSavedEntries().add(notesMasterSlide.getRelsName());
                }

            }
        }

        zipFile.close();
    }

    private void iterateNotesSlides(PresentationVisitor visitor, boolean readOnly) throws Exception
    {
        ZipFile zipFile = new ZipFile(getSourceFile());
        List<String> slides = getSlidesNames();
        List<String> savedEntities = getSavedEntries();

        // Probes notesSlide1.xml through notesSlideN.xml, where N is the slide count. Notes are
        // taken in part-number order and are not linked to their slides here; absent numbers are
        // passed over.
        for (int notesIndex = 1; notesIndex <= slides.size(); notesIndex++)
        {
            ZipArchiveEntry zipedNotesSlide = zipFile.getEntry("ppt/notesSlides/notesSlide" + notesIndex + ".xml");

            if (zipedNotesSlide != null)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(String.format(Messages.getString("Presentation.0"), notesIndex));//$NON-NLS-1$
                }

                NotesSlide notesSlide = new NotesSlide(this, zipFile.getInputStream(zipedNotesSlide), zipedNotesSlide
                        .getName());

                switch (visitor.visitNotesSlideStart(notesSlide))
                {
                case VisitorAction.CONTINUE:
                    if (!notesSlide.accept(visitor, readOnly))
                    {
                        zipFile.close();
                        return;
                    }
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    zipFile.close();
                    return;
                }

                switch (visitor.visitNotesSlideEnd(notesSlide))
                {
                case VisitorAction.CONTINUE:
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    zipFile.close();
                    return;
                }

                if (!readOnly)
                {
                    // if readOnly is true, the save method does not works (to improve performance)
                    saveEntryXML(getZipOutputStream(), new ZipArchiveEntry(notesSlide.getSlideName()), notesSlide
                            .getSlideDocument().getRootElement());
                    savedEntities.add(notesSlide.getSlideName());
                }
            }
        }
        zipFile.close();
    }

    private void iterateSlides(PresentationVisitor visitor, boolean readOnly) throws Exception
    {
        ZipFile zipFile = new ZipFile(getSourceFile());
        List<String> savedEntries = getSavedEntries();
        List<String> slides = getSlidesNames();
        ZipArchiveOutputStream zipOut = this.getZipOutputStream();

        for (String slideName : slides)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(String.format(Messages.getString("Presentation.3"), slideName));//$NON-NLS-1$
            }

            // The target is relative to ppt, so ppt/ is prepended as for masters.
            ZipArchiveEntry zipedSlide = zipFile.getEntry("ppt" + "/" + slideName);

            // Same visitor contract as for masters: CONTINUE descends, SKIP skips this slide without
            // saving it, and STOP or a false accept stops the walk.
            Slide slide = new Slide(this, zipFile.getInputStream(zipedSlide), zipedSlide.getName());

            switch (visitor.visitSlideStart(slide))
            {
            case VisitorAction.CONTINUE:
                if (!slide.accept(visitor, readOnly))
                {
                    zipFile.close();
                    return;
                }
                break;
            case VisitorAction.SKIP:
                continue;
            case VisitorAction.STOP:
                zipFile.close();
                return;
            }

            // SKIP from the end hook comes after the content walk, so the slide's edits are not
            // written and save copies the source slide.
            switch (visitor.visitSlideEnd(slide))
            {
            case VisitorAction.CONTINUE:
                break;
            case VisitorAction.SKIP:
                continue;
            case VisitorAction.STOP:
                zipFile.close();
                return;
            }

            // if readOnly is true, the save method does not works (to improve performance)
            if (!readOnly)
            {
                // Writes the slide XML, its rels and its graphics-frame data, and records the
                // names so save skips their source versions.
                saveEntryXML(zipOut, new ZipArchiveEntry(slide.getSlideName()), slide.getSlideDocument()
                        .getRootElement());
                saveEntryXML(zipOut, new ZipArchiveEntry(slide.getRelsName()), slide.getRels());
                saveGraphiscFrameData(slide, zipOut);

                savedEntries.add(slide.getSlideName());
                savedEntries.add(slide.getRelsName());
            }
            
        }

        zipFile.close();
    }

    /**
     * Pre-parse for pptx file before iterateMasterSlides
     * 
     * Place all slides from a pptx file in a list and store it for ordering in subsequent methods. It is useful when
     * saving the slides.Also parse the presentation xml file and get current presentation language. This language will
     * be used to segment presentation text
     * 
     * @param sourceFile
     * @throws RuntimeException
     *             if the pptx file cannot be read
     */
    private void preParse(File sourceFile)
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(sourceFile);
            // Both the slide list and the master list come from this single rels part.
            ZipArchiveEntry presentationRels = zipFile.getEntry("ppt/_rels/presentation.xml.rels");
            InputStream presRelsInput = zipFile.getInputStream(presentationRels);

            Document presentationRelsDocument = XmlParser.parseInputStream(presRelsInput);

            presRelsInput.close();

            Element presentationRelsElement = presentationRelsDocument.getRootElement();

            // Slide names are stored sorted by number; the slide and notes iterators depend on
            // them.
            List<String> slides = getSlidesNames(presentationRelsElement, SLIDE_NAME_PATTERN);

            setSlidesNames(slides);

            List<String> masterSlides = getSlidesNames(presentationRelsElement, MASTER_SLIDE_NAME_PATTERN);
            setMasterSlideNames(masterSlides);

            ZipArchiveEntry presentation = zipFile.getEntry("ppt/presentation.xml");
            InputStream presentationInput = zipFile.getInputStream(presentation);
            // Kept so that presentation.xml is parsed only once for getFontStyle and the language
            // lookup.
            this._presentationElement = XmlParser.parseInputStream(presentationInput).getRootElement();
            // Must follow the assignment above, because the lookup reads getPresentationElement.
            setPresentationLanguageFromPresentation();

            presentationInput.close();
            zipFile.close();
        }
        catch (Exception e)
        {
            // Any failure while reading becomes a RuntimeException, which the constructor passes
            // on to its caller.
            throw new RuntimeException(Messages.getString("Presentation.18"), e); //$NON-NLS-1$
        }
        finally
        {
            // Repeats the close for the error path; on success the zip has already been closed
            // above.
            ZipFile.closeQuietly(zipFile);
        }
    }

    private void saveEntryXML(ZipArchiveOutputStream zipOut, ZipArchiveEntry ze, Element xml)
            throws IOException
    {
        // The declaration names UTF-8, so the text is encoded in the same charset; the whole part
        // is built in memory first.
        ByteArrayInputStream slideStream = new ByteArrayInputStream((XML_HEADER + xml.asXML()).getBytes("UTF8"));
        zipOut.putArchiveEntry(ze);
        IOUtils.copy(slideStream, zipOut);
    }

    private void saveGraphiscFrameData(BaseSlide slide, ZipArchiveOutputStream zipOut) throws Exception
    {
        List<String> savedEntries = getSavedEntries();

        // save the data parts of the slide's graphics frames
        List<GraphicsFrame> slideGraphicsFramesData = slide.getGraphicsFrames();

        for (GraphicsFrame g : slideGraphicsFramesData)
        {
            // A frame without data has nothing written or recorded, so any data part it has comes
            // from the source on save.
            GraphicsFrameData data = g.getGraphicsFrameData();

            if (data != null)
            {
                // The recorded path must equal the source entry name for save to skip the source
                // copy.
                savedEntries.add(g.getGraphicFrameDataPath());
                saveEntryXML(zipOut, new ZipArchiveEntry(g.getGraphicFrameDataPath()), data.getDataElement());
            }
        }
    }

    private void setMasterSlideNames(List<String> masterSlideNames)
    {
        this._masterSlideNames = masterSlideNames;
    }

    /**
     * Set presentation language from presentation element. It navigates the  same element looking for a valid language
     * in the following nodes presentation/p:defaultTextStyle/a:defPPr/a:defRPr with @lang attribute.
     * 
     * Once the locale is obtained, it is normalized. If the element or attribute is missing, or the normalized locale
     * is blank, the default language is kept.
     */
    private void setPresentationLanguageFromPresentation()
    {
        Element presentationLangElement = XmlUtils.selectSingleNode(getPresentationElement(), "defaultTextStyle",
                "defPPr", "defRPr");

        if (presentationLangElement != null)
        {
            Attribute defaultLanguageAtt = presentationLangElement.attribute("lang");

            if (defaultLanguageAtt != null)
            {
                String presentationLanguage = defaultLanguageAtt.getValue();
                // normalize the presentation language
                String normalizedLocale = OpenXmlUtils.normalizeLocale(presentationLanguage);

                if (StringUtils.isNotBlank(normalizedLocale))
                {
                    this._presentationLanguage = normalizedLocale;
                }
            }
        }
    }

    /**
     * Set slides names
     * 
     * @param slideNames
     */
    private void setSlidesNames(List<String> slideNames)
    {
        _slidesNames = slideNames;

    }

    /**
     * Sort slides in order slide1, slide2, slide3 .... slide n
     * 
     * @param result
     */
    private void sortSlides(List<String> result)
    {
        Collections.sort(result, new Comparator<String>()
        {
            // Compares the first digit run of each name as a number, so slides/slide2.xml sorts
            // before slides/slide10.xml, while plain string order would put slide10 first. If
            // either name has no digits, plain string order decides.
            public int compare(String left, String right)
            {
                int result = 0;

                Matcher aMatcher = SLIDE_NUMBER_PATTERN.matcher(left);
                Matcher bMatcher = SLIDE_NUMBER_PATTERN.matcher(right);

                if (aMatcher.find() && bMatcher.find())
                {
                    // A digit run too long for an int makes parseInt throw NumberFormatException.
                    int aNum = Integer.parseInt(aMatcher.group(1));
                    int bNum = Integer.parseInt(bMatcher.group(1));
                    if (aNum > bNum)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = -1;
                    }
                }
                else
                {
                    result = left.compareTo(right);
                }

                return result;
            }
        });
    }

    protected String getFontStyle(String fontStyle, int level)
    {
        String internalStyle = "";
        Element presentationElement = getPresentationElement();
        // For level 2 the path is defaultTextStyle, lvl2pPr, defRPr. The value of the attribute
        // named by fontStyle is returned, or an empty string when the element or the attribute is
        // missing.
        Element defaultFormatElement = XmlUtils.selectSingleNode(presentationElement, "defaultTextStyle", "lvl"
                + level + "pPr", "defRPr");
        String internalStyleVal = null;

        if (defaultFormatElement != null)
        {
            internalStyleVal = defaultFormatElement.attributeValue(fontStyle);
        }

        if (internalStyleVal != null)
        {
            internalStyle = internalStyleVal;
        }

        return internalStyle;
    }

    protected Element getPresentationElement()
    {
        return _presentationElement;
    }

    protected String getPresentationLanguage()
    {
        return _presentationLanguage;
    }

    /**
     * Opens the source zip again on each call and parses the entry at path, a full entry name such
     * as ppt/presentation.xml. It returns null when no such entry exists. Edits in the working zip
     * are not visible here.
     */
    protected Document getPresentationPart(String path)
    {
        Document result = null;
        ZipFile zipFile = null;

        try
        {
            zipFile = new ZipFile(getSourceFile());
            ZipArchiveEntry partEntry = zipFile.getEntry(path);

            if (partEntry != null)
            {
                InputStream input = zipFile.getInputStream(partEntry);
                result = XmlParser.parseInputStream(input);
                input.close();
            }

            zipFile.close();

            return result;
        }
        catch (Exception e)
        {
            // The message includes the requested path.
            throw new RuntimeException(String.format(Messages.getString("Presentation.2"), path), e);//$NON-NLS-1$
        }
        finally
        {
            ZipFile.closeQuietly(zipFile);
        }

    }
    
    protected TableStyle getTableStyle()
    {
        // Loaded from the classpath on first use and cached. If construction throws, the field
        // stays null and the next call tries again.
        if (_tableStyle == null)
        {
            try
            {
                InputStream tableStyleInput = Presentation.class.getResourceAsStream(TABLE_STYLES);
                _tableStyle = new TableStyle(tableStyleInput);
            }
            catch (Exception e)
            {
                throw new RuntimeException(Messages.getString("Presentation.1"), e);//$NON-NLS-1$
            }
        }

        return _tableStyle;
    }

}
