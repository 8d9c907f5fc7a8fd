package text.decode;

import app.codec.TagMap;

/**
 * Always builds a StyledTextParser, so every parser it creates adds symbol styling on top of
 * TagStreamParser.
 */
public class ParserFactoryImpl implements ParserFactory {
    public ParserFactoryImpl() {
    }

    @Override
    public TagStreamParser create(TagMap styles, TagHandler textDecoder) {
        return new StyledTextParser(styles, textDecoder);
    }
}
