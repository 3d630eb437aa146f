/*
 * Stores the CSS settings of one panel as 32 nullable strings and merges them between levels of
 * settings. overlay copies each value that another settings object sets onto this one, so applying
 * several objects in turn lets the last one that sets a property win. underlay works the other
 * way: it clears each value here that another object already holds, leaving only what differs from
 * it. Overlaying the result onto an object holding the underlay's values gives back each value
 * that was set here before. Both methods read the other object only through its getters and change
 * only this one.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

/**
 * Holds the CSS settings of a panel: the box (size, background, border, spacing, alignment) and
 * its text. Each value is a CSS value as written in a style sheet, e.g. "10px" or "#EAEDE0"; null
 * means not set at this level.
 */
public class PanelSettings implements Serializable {
    /**
     * Each field has a getter, a setter and one block in each of overlay and underlay. Adding a
     * property means adding all four: a field left out of those two methods is never merged, and a
     * field without a getter cannot be read from the other object during a merge.
     */
    private String width;
    private String height;
    private String backgroundColor;
    private String backgroundAttachment;
    private String backgroundImage;
    private String backgroundPosition;
    private String backgroundRepeat;
    private String borderStyle;
    private String borderWidth;
    private String borderColor;
    private String padding;
    private String margin;
    private String overflow;
    private String verticalAlign;
    private String textAlign;
    /**
     * The min and max limits are separate from width and height, so overlaying a width leaves a
     * limit set at another level in place, and the two can then disagree.
     */
    private String maxWidth;
    private String minWidth;
    private String maxHeight;
    private String minHeight;
    private String fontFamily;
    private String fontVariant;
    private String textTransform;
    private String fontSize;
    private String fontWeight;
    private String fontStyle;
    private String letterSpacing;
    private String wordSpacing;
    private String direction;
    private String lineHeight;
    private String whiteSpace;
    private String textDecoration;
    private String color;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(PanelSettings o) {
        // A null value in o means unset and never clears a value here. o must not be null.
        if (o.getWidth() != null) {
            // Example: with width "100%" here, an overlay with width "80%" gives "80%", and a
            // second overlay whose width is null keeps "80%". An empty string is not null, so an
            // overlay holding "" does replace the value here.
            width = o.getWidth();
        }
        if (o.getHeight() != null) {
            height = o.getHeight();
        }
        if (o.getBackgroundColor() != null) {
            backgroundColor = o.getBackgroundColor();
        }
        if (o.getBackgroundAttachment() != null) {
            backgroundAttachment = o.getBackgroundAttachment();
        }
        // The image value is copied as written; nothing here checks or resolves a path or URL
        // inside it.
        if (o.getBackgroundImage() != null) {
            backgroundImage = o.getBackgroundImage();
        }
        if (o.getBackgroundPosition() != null) {
            backgroundPosition = o.getBackgroundPosition();
        }
        if (o.getBackgroundRepeat() != null) {
            backgroundRepeat = o.getBackgroundRepeat();
        }
        if (o.getBorderStyle() != null) {
            borderStyle = o.getBorderStyle();
        }
        // The three border parts are separate fields, so an overlay that sets only borderColor
        // keeps the style and width set at a lower level.
        if (o.getBorderWidth() != null) {
            borderWidth = o.getBorderWidth();
        }
        if (o.getBorderColor() != null) {
            borderColor = o.getBorderColor();
        }
        if (o.getPadding() != null) {
            // Padding and margin each hold one shorthand string, such as "5px 10px", so an overlay
            // replaces all sides at once rather than a single side.
            padding = o.getPadding();
        }
        if (o.getMargin() != null) {
            margin = o.getMargin();
        }
        if (o.getOverflow() != null) {
            overflow = o.getOverflow();
        }
        if (o.getVerticalAlign() != null) {
            verticalAlign = o.getVerticalAlign();
        }
        if (o.getTextAlign() != null) {
            textAlign = o.getTextAlign();
        }
        if (o.getMaxWidth() != null) {
            maxWidth = o.getMaxWidth();
        }
        if (o.getMinWidth() != null) {
            minWidth = o.getMinWidth();
        }
        if (o.getMaxHeight() != null) {
            maxHeight = o.getMaxHeight();
        }
        if (o.getMinHeight() != null) {
            minHeight = o.getMinHeight();
        }
        if (o.getFontFamily() != null) {
            // A font family list such as "Arial, sans-serif" is one string, so an overlay replaces
            // the whole list rather than adding to it.
            fontFamily = o.getFontFamily();
        }
        if (o.getFontVariant() != null) {
            fontVariant = o.getFontVariant();
        }
        if (o.getTextTransform() != null) {
            textTransform = o.getTextTransform();
        }
        if (o.getFontSize() != null) {
            fontSize = o.getFontSize();
        }
        if (o.getFontWeight() != null) {
            fontWeight = o.getFontWeight();
        }
        if (o.getFontStyle() != null) {
            fontStyle = o.getFontStyle();
        }
        if (o.getLetterSpacing() != null) {
            letterSpacing = o.getLetterSpacing();
        }
        if (o.getWordSpacing() != null) {
            wordSpacing = o.getWordSpacing();
        }
        if (o.getDirection() != null) {
            direction = o.getDirection();
        }
        if (o.getLineHeight() != null) {
            // A unitless line height such as "1.4" is a string like any other; nothing is parsed,
            // so any text given is passed on unchanged.
            lineHeight = o.getLineHeight();
        }
        if (o.getWhiteSpace() != null) {
            whiteSpace = o.getWhiteSpace();
        }
        if (o.getTextDecoration() != null) {
            textDecoration = o.getTextDecoration();
        }
        if (o.getColor() != null) {
            // Each block copies one property on its own and none reads another, so the order of
            // the blocks has no effect on the result.
            color = o.getColor();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(PanelSettings o) {
        // Each local value equal to the underlay's becomes null, so only real differences remain.
        if (width != null && width.equals(o.getWidth())) {
            // Example: with width "10px" here, an underlay with width "10px" leaves width null,
            // one with "20px" keeps "10px", and one with a null width also keeps it, since
            // equals(null) is false. The test is exact string equality, so "10PX" or "10px " in
            // the underlay counts as different and the local value stays.
            width = null;
        }
        if (height != null && height.equals(o.getHeight())) {
            height = null;
        }
        if (backgroundColor != null && backgroundColor.equals(o.getBackgroundColor())) {
            backgroundColor = null;
        }
        if (backgroundAttachment != null && backgroundAttachment.equals(o.getBackgroundAttachment())) {
            backgroundAttachment = null;
        }
        if (backgroundImage != null && backgroundImage.equals(o.getBackgroundImage())) {
            backgroundImage = null;
        }
        if (backgroundPosition != null && backgroundPosition.equals(o.getBackgroundPosition())) {
            backgroundPosition = null;
        }
        if (backgroundRepeat != null && backgroundRepeat.equals(o.getBackgroundRepeat())) {
            backgroundRepeat = null;
        }
        if (borderStyle != null && borderStyle.equals(o.getBorderStyle())) {
            borderStyle = null;
        }
        if (borderWidth != null && borderWidth.equals(o.getBorderWidth())) {
            borderWidth = null;
        }
        if (borderColor != null && borderColor.equals(o.getBorderColor())) {
            borderColor = null;
        }
        if (padding != null && padding.equals(o.getPadding())) {
            padding = null;
        }
        if (margin != null && margin.equals(o.getMargin())) {
            // A value equal in meaning but written differently, such as "0" here against "0px" in
            // the underlay, is not cleared.
            margin = null;
        }
        if (overflow != null && overflow.equals(o.getOverflow())) {
            overflow = null;
        }
        if (verticalAlign != null && verticalAlign.equals(o.getVerticalAlign())) {
            verticalAlign = null;
        }
        if (textAlign != null && textAlign.equals(o.getTextAlign())) {
            textAlign = null;
        }
        if (maxWidth != null && maxWidth.equals(o.getMaxWidth())) {
            maxWidth = null;
        }
        if (minWidth != null && minWidth.equals(o.getMinWidth())) {
            minWidth = null;
        }
        if (maxHeight != null && maxHeight.equals(o.getMaxHeight())) {
            maxHeight = null;
        }
        if (minHeight != null && minHeight.equals(o.getMinHeight())) {
            minHeight = null;
        }
        if (fontFamily != null && fontFamily.equals(o.getFontFamily())) {
            fontFamily = null;
        }
        if (fontVariant != null && fontVariant.equals(o.getFontVariant())) {
            fontVariant = null;
        }
        if (textTransform != null && textTransform.equals(o.getTextTransform())) {
            textTransform = null;
        }
        // Values are compared as text, not as lengths: "12px" here against "0.75em" in the
        // underlay stays, even where both come out the same size.
        if (fontSize != null && fontSize.equals(o.getFontSize())) {
            fontSize = null;
        }
        if (fontWeight != null && fontWeight.equals(o.getFontWeight())) {
            fontWeight = null;
        }
        if (fontStyle != null && fontStyle.equals(o.getFontStyle())) {
            fontStyle = null;
        }
        if (letterSpacing != null && letterSpacing.equals(o.getLetterSpacing())) {
            letterSpacing = null;
        }
        if (wordSpacing != null && wordSpacing.equals(o.getWordSpacing())) {
            wordSpacing = null;
        }
        if (direction != null && direction.equals(o.getDirection())) {
            direction = null;
        }
        if (lineHeight != null && lineHeight.equals(o.getLineHeight())) {
            lineHeight = null;
        }
        if (whiteSpace != null && whiteSpace.equals(o.getWhiteSpace())) {
            whiteSpace = null;
        }
        if (textDecoration != null && textDecoration.equals(o.getTextDecoration())) {
            textDecoration = null;
        }
        if (color != null && color.equals(o.getColor())) {
            // After the last block, a value is non-null here only where this object set it and the
            // underlay holds something different.
            color = null;
        }
    }

    /**
     * Getters return the stored string as it was set, or null for unset. overlay and underlay read
     * the other object only through these getters, so a subclass overriding a getter changes what
     * merging sees.
     */
    public String getWidth() {
        return width;
    }

    /**
     * Setters store the value as given, without checking it as CSS. Passing null unsets the
     * property, so when this object is later the overlay, that property is left as it is in the
     * target.
     */
    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundAttachment() {
        return backgroundAttachment;
    }

    public void setBackgroundAttachment(String backgroundAttachment) {
        this.backgroundAttachment = backgroundAttachment;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundPosition() {
        return backgroundPosition;
    }

    public void setBackgroundPosition(String backgroundPosition) {
        this.backgroundPosition = backgroundPosition;
    }

    public String getBackgroundRepeat() {
        return backgroundRepeat;
    }

    public void setBackgroundRepeat(String backgroundRepeat) {
        this.backgroundRepeat = backgroundRepeat;
    }

    public String getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(String borderStyle) {
        this.borderStyle = borderStyle;
    }

    public String getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(String borderWidth) {
        this.borderWidth = borderWidth;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getPadding() {
        return padding;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public String getOverflow() {
        return overflow;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(String maxWidth) {
        this.maxWidth = maxWidth;
    }

    public String getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(String minWidth) {
        this.minWidth = minWidth;
    }

    public String getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(String maxHeight) {
        this.maxHeight = maxHeight;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontVariant() {
        return fontVariant;
    }

    public void setFontVariant(String fontVariant) {
        this.fontVariant = fontVariant;
    }

    public String getTextTransform() {
        return textTransform;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(String letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public String getWordSpacing() {
        return wordSpacing;
    }

    public void setWordSpacing(String wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    public String getWhiteSpace() {
        return whiteSpace;
    }

    public void setWhiteSpace(String whiteSpace) {
        this.whiteSpace = whiteSpace;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public String getColor() {
        return color;
    }

    /**
     * Like every setter, this replaces the value outright; overlay is the way to change only the
     * properties that another object sets.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
