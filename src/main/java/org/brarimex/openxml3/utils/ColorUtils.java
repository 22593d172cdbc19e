package org.brarimex.openxml3.utils;

import java.awt.Color;
import java.util.List;

import org.dom4j.Element;

public class ColorUtils {

	/**
	 * DrawingML writes percentages in thousandths of a percent, so 100000 is 100%.
	 */
	private static final float DRAWINGML_PERCENT = 100000f;

	/**
	 * Builds a colour from its "RRGGBB" hex form.
	 */
	public static Color createColor(String rgb) {
		return new Color(Integer.parseInt(rgb, 16));
	}

	/**
	 * Hue in degrees, saturation and luminance in percent.
	 */
	public static Color createColor(float hue, float saturation, float luminance) {
		return createColorFromHsl(hue, saturation / 100f, luminance / 100f);
	}

	/**
	 * Applies the lumMod, lumOff, tint and shade children of a colour element, in document order.
	 * lumMod scales and lumOff offsets the luminance; tint keeps that share of the colour and mixes
	 * the rest with white, shade with black. Other children are left aside.
	 */
	public static Color adjustColor(Color color, Element colorElement) {
		List<Element> transforms = colorElement.elements();

		for (Element transform : transforms) {
			String val = transform.attributeValue("val");
			if (val == null) {
				continue;
			}

			float amount = Integer.parseInt(val) / DRAWINGML_PERCENT;
			String name = transform.getName();

			if (name.equals("lumMod") || name.equals("lumOff")) {
				float[] hsl = getHsl(color);
				float luminance = name.equals("lumMod") ? hsl[2] * amount : hsl[2] + amount;
				color = createColorFromHsl(hsl[0], hsl[1], Math.max(0f, Math.min(1f, luminance)));
			} else if (name.equals("tint")) {
				color = mix(color, Color.WHITE, amount);
			} else if (name.equals("shade")) {
				color = mix(color, Color.BLACK, amount);
			}
		}

		return color;
	}

	/**
	 * Gives the "RRGGBB" hex form of a colour.
	 */
	public static String createColorString(Color color) {
		return String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Hue in degrees, saturation and luminance from 0 to 1.
	 */
	private static Color createColorFromHsl(float hue, float saturation, float luminance) {
		float chroma = (1f - Math.abs(2f * luminance - 1f)) * saturation;
		float sector = ((hue % 360f) + 360f) % 360f / 60f;
		float second = chroma * (1f - Math.abs(sector % 2f - 1f));
		float[] rgb;

		if (sector < 1f) {
			rgb = new float[] { chroma, second, 0f };
		} else if (sector < 2f) {
			rgb = new float[] { second, chroma, 0f };
		} else if (sector < 3f) {
			rgb = new float[] { 0f, chroma, second };
		} else if (sector < 4f) {
			rgb = new float[] { 0f, second, chroma };
		} else if (sector < 5f) {
			rgb = new float[] { second, 0f, chroma };
		} else {
			rgb = new float[] { chroma, 0f, second };
		}

		float lightness = luminance - chroma / 2f;
		return new Color(toByte(rgb[0] + lightness), toByte(rgb[1] + lightness), toByte(rgb[2] + lightness));
	}

	/**
	 * Gives hue in degrees, saturation and luminance from 0 to 1.
	 */
	private static float[] getHsl(Color color) {
		float red = color.getRed() / 255f;
		float green = color.getGreen() / 255f;
		float blue = color.getBlue() / 255f;
		float max = Math.max(red, Math.max(green, blue));
		float min = Math.min(red, Math.min(green, blue));
		float luminance = (max + min) / 2f;
		float hue = 0f;
		float saturation = 0f;

		if (max != min) {
			float delta = max - min;
			saturation = delta / (1f - Math.abs(2f * luminance - 1f));

			if (max == red) {
				hue = 60f * (((green - blue) / delta + 6f) % 6f);
			} else if (max == green) {
				hue = 60f * ((blue - red) / delta + 2f);
			} else {
				hue = 60f * ((red - green) / delta + 4f);
			}
		}

		return new float[] { hue, saturation, luminance };
	}

	/**
	 * Keeps the given share of the colour and takes the rest from the other one.
	 */
	private static Color mix(Color color, Color other, float share) {
		return new Color(toByte((color.getRed() * share + other.getRed() * (1f - share)) / 255f),
				toByte((color.getGreen() * share + other.getGreen() * (1f - share)) / 255f),
				toByte((color.getBlue() * share + other.getBlue() * (1f - share)) / 255f));
	}

	private static int toByte(float value) {
		return Math.max(0, Math.min(255, Math.round(value * 255f)));
	}

	private ColorUtils() {
	}
}
