package com.zf.font;

/**
 * The engine's factory of font generators, registered under ZView.FONT_GENERATOR_FACTORY.
 */
public class ZFontGeneratorFactory {
}
