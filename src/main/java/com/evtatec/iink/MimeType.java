/*
 * Maps each data format to a display name, a media type string and a list of file extensions, each
 * through an exhaustive switch; fromTypeName maps a media type string back to its constant.
 * Declaration order carries meaning: isTextual compares ordinals against JPEG, so every constant
 * declared before JPEG counts as textual. The switches and fromTypeName must be kept in step with
 * the constant list, or the default branches throw.
 */
package com.evtatec.iink;

/**
 * MIME types used to define the content of import and export functions.
 */
public enum MimeType
{
    /**
     * Ordinals run from TEXT at 0 to OFFICE_CLIPBOARD at 14; inserting or reordering constants
     * changes isTextual and any code that stores or passes the ordinal.
     */
    TEXT,
    HTML,
    MATHML,
    LATEX,
    GRAPHML,
    MUSICXML,
    SVG,
    /**
     * JIIX, at ordinal 7, is the last textual constant; JPEG, at 8, starts the non-textual range.
     */
    JIIX,
    JPEG,
    PNG,
    GIF,
    PDF,
    DOCX,
    PPTX,
    OFFICE_CLIPBOARD,
    ;
    
    /**
     * Returns a human-readable label, not the media type.
     */
    public String getName()
    {
        switch (this) {
            case TEXT:              return "Text File";
            case HTML:              return "HTML Document";
            case MATHML:            return "MathML";
            case LATEX:             return "LaTeX";
            case GRAPHML:           return "GraphML";
            case MUSICXML:          return "MusicXML";
            case SVG:               return "SVG Image";
            case JIIX:              return "JSON iink Exchange Format";
            case JPEG:              return "JPEG Image";
            case PNG:               return "PNG Image";
            case GIF:               return "GIF Image";
            case PDF:               return "PDF Document";
            case DOCX:              return "Microsoft Word Document";
            case PPTX:              return "Microsoft Powerpoint Presentation";
            case OFFICE_CLIPBOARD:  return "Microsoft Office Clipboard Format (Art::GVML ClipFormat)";
            default:
                // Unreachable while every constant has a case; it only fires if a constant is
                // added without a matching case.
                throw new java.lang.AssertionError("Missing switch case");
        }
    }
    
    /**
     * Each string returned here is the exact key fromTypeName accepts, so the two must stay
     * identical for round-tripping.
     */
    public String getTypeName()
    {
        switch (this) {
            case TEXT:                  return "text/plain";
            case HTML:                  return "text/html";
            case MATHML:                return "application/mathml+xml";
            case LATEX:                 return "application/x-latex";
            case GRAPHML:               return "application/graphml+xml";
            case MUSICXML:              return "application/vnd.recordare.musicxml+xml";
            case SVG:                   return "image/svg+xml";
            case JIIX:                  return "application/vnd.myscript.jiix";
            case JPEG:                  return "image/jpeg";
            case PNG:                   return "image/png";
            case GIF:                   return "image/gif";
            case PDF:                   return "application/pdf";
            case DOCX:                  return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case PPTX:                  return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case OFFICE_CLIPBOARD:      return "Art::GVML ClipFormat";
            default:
                throw new java.lang.AssertionError("Missing switch case");
        }
    }
    
    /**
     * Returns a single string with a leading dot on each extension; only JPEG lists several,
     * comma-separated with no spaces, so callers needing separate extensions must split on commas.
     */
    public String getFileExtensions()
    {
        switch (this) {
            case TEXT:              return ".txt";
            case HTML:              return ".html";
            case MATHML:            return ".mathml";
            case LATEX:             return ".tex";
            case GRAPHML:           return ".graphml";
            case MUSICXML:          return ".xml";
            case SVG:               return ".svg";
            case JIIX:              return ".jiix";
            case JPEG:              return ".jpeg,.jpg,.jpe";
            case PNG:               return ".png";
            case GIF:               return ".gif";
            case PDF:               return ".pdf";
            case DOCX:              return ".docx";
            case PPTX:              return ".pptx";
            case OFFICE_CLIPBOARD:  return ".gvml";
            default:
                throw new java.lang.AssertionError("Missing switch case");
        }
    }
    
    /**
     * Inverse of getTypeName; the comparison is exact and case-sensitive, so "Text/Plain" or a
     * name with parameters is not matched.
     */
    public static MimeType fromTypeName(String typeName)
    {
        // A switch on a null String throws NullPointerException before any case is tested.
        switch (typeName) {
            case "text/plain":                                                                  return MimeType.TEXT;
            case "text/html":                                                                   return MimeType.HTML;
            case "application/mathml+xml":                                                      return MimeType.MATHML;
            case "application/x-latex":                                                         return MimeType.LATEX;
            case "application/graphml+xml":                                                     return MimeType.GRAPHML;
            case "application/vnd.recordare.musicxml+xml":                                      return MimeType.MUSICXML;
            case "image/svg+xml":                                                               return MimeType.SVG;
            case "application/vnd.myscript.jiix":                                               return MimeType.JIIX;
            case "image/jpeg":                                                                  return MimeType.JPEG;
            case "image/png":                                                                   return MimeType.PNG;
            case "image/gif":                                                                   return MimeType.GIF;
            case "application/pdf":                                                             return MimeType.PDF;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":      return MimeType.DOCX;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":    return MimeType.PPTX;
            case "Art::GVML ClipFormat":                                                        return MimeType.OFFICE_CLIPBOARD;
        }
        // Any unrecognised name ends here with an AssertionError rather than a null return, so
        // callers must pass only known type names or catch it.
        throw new java.lang.AssertionError("Missing type name");
    }
    
    /**
     * Example: JIIX has ordinal 7, which is below 8, so it is textual; PNG (9) and DOCX (12) are
     * not.
     */
    public boolean isTextual()
    {
        return ordinal() < JPEG.ordinal();
    }
    
    public boolean isImage()
    {
        // SVG is both textual and an image, since it lies before JPEG; JPEG, PNG and GIF are
        // images only, while PDF, DOCX, PPTX and OFFICE_CLIPBOARD are neither.
        return this == SVG || this == JPEG || this == PNG || this == GIF;
    }
}
