/*
 * Mutable bundle of numeric style fields with a setFlags bitmask that marks which groups hold
 * explicit values. reset restores defaults with no groups set, and create builds a style with the
 * low twenty group bits all set. mergeFrom fills only the groups this style lacks from another
 * style, and copyFrom duplicates one style into another. TagReader fills these public fields
 * directly while parsing.
 */
package app.codec;

/**
 * Holds a full set of style parameters; setFlags records which groups of
 * parameters have been set.
 */
public class TextStyle {

    public int lineWidth;
    public int instrument;
    public int flagsB;
    public int styleBits;
    public int colorIndex;
    public int colorRef;
    public long timestamp;
    public long maxValue = 0x00FFFFFF;
    public int frameSize;
    public int pitch;
    public int altPitch;
    public int speed;
    public int tempo;
    public int bassLevel;
    public int trebleLevel;
    public int volume;
    public int panPos;
    public int reserved1;
    public int reserved2;
    public int offset;
    public int channel;
    public int instrument2;
    public int voiceA;
    public int voiceB;
    public int voiceC;
    public int voiceD;
    public long duration;
    public int gapStart;
    public int gapEnd;
    /**
     * One bit per group, for example 1 for frameSize, 4 for channel, 0x10 for lineWidth, and 0x40
     * and 0x1000 for single styleBits bits.
     */
    public int setFlags;

    public TextStyle() {
        // Construction goes through reset, so a new style starts with no groups set and the reset
        // defaults.
        this.reset();
    }

    public static TextStyle create() {
        TextStyle c = new TextStyle();
        // 1048575 is 0xFFFFF, so every group bit up to 0x80000 is marked set. lineWidth is 1 here
        // rather than reset's 2, and fields not assigned below keep the values the constructor
        // gave them.
        c.setFlags = 1048575;
        c.frameSize = 0;
        c.pitch = 0;
        c.altPitch = 0;
        c.speed = 0;
        c.tempo = 0;
        c.bassLevel = 0;
        c.trebleLevel = 0;
        c.volume = 0;
        c.panPos = 0;
        c.channel = -1;
        c.voiceA = 0;
        c.voiceB = 0;
        c.voiceC = 0;
        c.voiceD = 0;
        c.lineWidth = 1;
        c.colorIndex = 0;
        c.styleBits = 0;
        c.colorRef = 0;
        c.flagsB = 0;
        c.instrument = 0;
        c.offset = 0;
        c.gapStart = 0;
        c.gapEnd = 0;
        return c;
    }

    public void reset() {
        this.setFlags = 0;
        this.instrument = 0;
        this.flagsB = 0;
        this.lineWidth = 2;
        this.styleBits = 0;
        this.colorIndex = 0;
        this.colorRef = 0;
        this.timestamp = 0L;
        // Same 0xFFFFFF value as the field initializer.
        this.maxValue = 16777215L;
        this.frameSize = 0;
        this.pitch = 0;
        this.altPitch = 0;
        this.speed = 0;
        this.tempo = 0;
        this.bassLevel = 0;
        this.trebleLevel = 0;
        this.volume = 0;
        this.panPos = 0;
        this.offset = 0;
        this.channel = -1;
        this.voiceA = 0;
        this.voiceB = 0;
        this.voiceC = 0;
        this.voiceD = 0;
        this.gapStart = 0;
        this.duration = 0L;
        this.gapEnd = 0;
    }

    public void mergeFrom(TextStyle other, int flags) {
        // A group is copied only if flags requests it, it is still unset here and other has it
        // set; it is then marked set. When merging from several styles in turn, the first that
        // defines a group wins. Example: this.setFlags 0x10, other.setFlags 0x90 and flags 0x90
        // copy only colorIndex.
        if ((flags & 1) != 0 && (this.setFlags & 1) == 0 && (other.setFlags & 1) != 0) {
            this.frameSize = other.frameSize;
            this.setFlags |= 1;
        }
        if ((flags & 4) != 0 && (this.setFlags & 4) == 0 && (other.setFlags & 4) != 0) {
            this.channel = other.channel;
            this.setFlags |= 4;
        }
        if ((flags & 0x10) != 0 && (this.setFlags & 0x10) == 0 && (other.setFlags & 0x10) != 0) {
            this.lineWidth = other.lineWidth;
            this.setFlags |= 0x10;
        }
        if ((flags & 0x10000) != 0 && (this.setFlags & 0x10000) == 0 && (other.setFlags & 0x10000) != 0) {
            this.colorRef = other.colorRef;
            this.setFlags |= 0x10000;
        }
        if ((flags & 0x40) != 0 && (this.setFlags & 0x40) == 0 && (other.setFlags & 0x40) != 0) {
            // Only bit 2 of styleBits comes from other. The mask -3 clears that bit here and keeps
            // the rest.
            this.styleBits = this.styleBits & -3 | other.styleBits & 2;
            this.setFlags |= 0x40;
        }
        if ((flags & 0x1000) != 0 && (this.setFlags & 0x1000) == 0 && (other.setFlags & 0x1000) != 0) {
            // Same as above for bit 4, using the mask -5.
            this.styleBits = this.styleBits & -5 | other.styleBits & 4;
            this.setFlags |= 0x1000;
        }
        if ((flags & 0x80) != 0 && (this.setFlags & 0x80) == 0 && (other.setFlags & 0x80) != 0) {
            this.colorIndex = other.colorIndex;
            this.setFlags |= 0x80;
        }
        if ((flags & 0x200) != 0 && (this.setFlags & 0x200) == 0 && (other.setFlags & 0x200) != 0) {
            this.timestamp = other.timestamp;
            this.setFlags |= 0x200;
        }
        if ((flags & 0x800) != 0 && (this.setFlags & 0x800) == 0 && (other.setFlags & 0x800) != 0) {
            this.offset = other.offset;
            this.setFlags |= 0x800;
        }
        if ((flags & 0x2000) != 0 && (this.setFlags & 0x2000) == 0 && (other.setFlags & 0x2000) != 0) {
            this.flagsB = other.flagsB;
            this.setFlags |= 0x2000;
        }
        if ((flags & 0x20000) != 0 && (this.setFlags & 0x20000) == 0 && (other.setFlags & 0x20000) != 0) {
            this.gapEnd = other.gapEnd;
            this.setFlags |= 0x20000;
        }
        if ((flags & 0x8000) != 0 && (this.setFlags & 0x8000) == 0 && (other.setFlags & 0x8000) != 0) {
            this.gapStart = other.gapStart;
            this.setFlags |= 0x8000;
        }
    }

    public void copyFrom(TextStyle other) {
        // setFlags is copied with the values, so the copy keeps the source's record of which
        // groups are set and later merges treat both alike.
        this.lineWidth = other.lineWidth;
        this.instrument = other.instrument;
        this.flagsB = other.flagsB;
        this.styleBits = other.styleBits;
        this.colorIndex = other.colorIndex;
        this.colorRef = other.colorRef;
        this.timestamp = other.timestamp;
        this.maxValue = other.maxValue;
        this.frameSize = other.frameSize;
        this.pitch = other.pitch;
        this.altPitch = other.altPitch;
        this.speed = other.speed;
        this.tempo = other.tempo;
        this.bassLevel = other.bassLevel;
        this.trebleLevel = other.trebleLevel;
        this.volume = other.volume;
        this.panPos = other.panPos;
        this.offset = other.offset;
        this.channel = other.channel;
        this.voiceA = other.voiceA;
        this.voiceB = other.voiceB;
        this.voiceC = other.voiceC;
        this.voiceD = other.voiceD;
        this.duration = other.duration;
        this.gapStart = other.gapStart;
        this.gapEnd = other.gapEnd;
        this.reserved1 = other.reserved1;
        this.reserved2 = other.reserved2;
        this.setFlags = other.setFlags;
    }
}
