/*
 * Pairs a width and height with a named size type. The constructor matches eight fixed
 * width-height pairs and falls back to FREE_SIZE for anything else, and fromSizeType goes the
 * other way by parsing the numbers out of the constant's name.
 */
package com.elvovia.ad;

final class MovieSize {
    int width;
    int height;
    SizeType sizeType;
    enum SizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        W180_H320,
        W360_H640,
        W250_H300,
        W500_H600,
        FREE_SIZE,
    }
    MovieSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.sizeType =
                w == 320 && h == 180 ? SizeType.W320_H180 :
                w == 640 && h == 360 ? SizeType.W640_H360 :
                w == 300 && h == 250 ? SizeType.W300_H250 :
                w == 600 && h == 500 ? SizeType.W600_H500 :
                w == 180 && h == 320 ? SizeType.W180_H320 :
                w == 360 && h == 640 ? SizeType.W360_H640 :
                w == 250 && h == 300 ? SizeType.W250_H300 :
                w == 500 && h == 600 ? SizeType.W500_H600 :
                SizeType.FREE_SIZE;
    }
    /**
     * SizeType の名前から幅と高さを取り出す
     */
    static MovieSize fromSizeType(SizeType st) {
        // FREE_SIZE names no dimensions, so it is rejected.
        if(st == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        } else {
            try {
                // Example: W640_H360 splits on the underscore into W640 and H360; dropping the
                // first character leaves 640 and 360. A name not in that form becomes
                // IllegalArgumentException.
                int w = Integer.parseInt(st.toString().split("_")[0].substring(1));
                int h = Integer.parseInt(st.toString().split("_")[1].substring(1));
                return new MovieSize(w, h);
            } catch(Throwable ex) {
                throw new IllegalArgumentException("Unexpected SizeType");
            }
        }
    }
    /**
     * A square size counts as both portrait and landscape.
     */
    final boolean isPortrait() {
        return width<=height;
    }
    final boolean isLandscape() {
        return width>=height;
    }
}
