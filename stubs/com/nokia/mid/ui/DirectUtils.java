/*
 * Replacement for the Nokia UI API's DirectUtils, which no registry serves:
 * a DirectGraphics over a MIDP Graphics, converting 4444 ARGB pixels to and
 * from the 8888 ARGB of drawRGB and getRGB. Only manipulation 0 is used.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Manipulation is ignored; Nokia's flips or rotates the image.
                g.drawImage(img, x, y, anchor);
            }

            // Format is ignored: pixels are always 4444 ARGB, where Nokia's takes other formats
            // too.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int pixel = pixels[offset + row * scanlength + col];
                        // each 4-bit channel n becomes the 8-bit channel n * 0x11
                        for (int shift = 0; shift < 16; shift += 4) {
                            rgb[row * width + col] |= ((pixel >> shift) & 0xF) * 0x11 << (shift * 2);
                        }
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }

            public void getPixels(short[] pixels, int offset, int scanlength,
                    int x, int y, int width, int height, int format) {
                // the Graphics of a mutable image in MicroEmulator hands out that image
                int[] rgb = new int[width * height];
                ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int pixel = 0;
                        // keep the upper 4 bits of each 8-bit channel
                        for (int shift = 0; shift < 16; shift += 4) {
                            pixel |= ((rgb[row * width + col] >>> (shift * 2 + 4)) & 0xF) << shift;
                        }
                        pixels[offset + row * scanlength + col] = (short) pixel;
                    }
                }
            }
        };
    }
}
