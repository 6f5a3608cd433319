/*
 * Resizes MIDP images through their ARGB pixel arrays, either by nearest-pixel sampling or by
 * weighted averaging of the source pixels each target pixel covers. The double overload turns
 * scale factors into a target size of at least 1x1 and calls the int overload, which returns the
 * input itself when the size already matches.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageScaler {
    private ImageScaler() {
    }

    public static final Image scaleImage(final Image image, final int newWidth, final int newHeight, final boolean eliminateColors) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (width == newWidth && height == newHeight)
            return image;
        else {
            final int pixels[] = new int[width * height];
            final int newPixels[] = new int[newWidth * newHeight];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            // Source pixels per target pixel: 100 wide to 40 gives 2.5.
            final double scaleWidth = 1.0 * width / newWidth;
            final double scaleHeight = 1.0 * height / newHeight;
            for (int y = 0; y < newHeight; y++)
                for (int x = 0, newX = y * newWidth; x < newWidth; x++) {
                    if (eliminateColors) {
                        // Weighted average of the source pixels covered by this target pixel
                        final double px = x * scaleWidth;
                        final double py = y * scaleHeight;
                        // Covers floor to ceil of the target pixel's span, cut at the image edge:
                        // x 1 at scale 2.5 spans 2.5 to 5.0, so columns 2 to 4.
                        final int kyMax = (int) Math.min(Math.ceil(py + scaleHeight), height);
                        final int kxMax = (int) Math.min(Math.ceil(px + scaleWidth), width);
                        double a = 0, r = 0, g = 0, b = 0, d = 0;
                        for (int ky = (int) Math.floor(py); ky < kyMax; ky++)
                            for (int kx = (int) Math.floor(px), kLine = ky * width; kx < kxMax; kx++) {
                                final int pixel = pixels[kLine + kx];
                                // A column starting left of px weighs only its covered part:
                                // column 2 at px 2.5 weighs 0.5.
                                final double dx = kx < px ? kx + 1 - px : (kx > kxMax ? kx - kxMax : 1);
                                final double dy = ky < py ? ky + 1 - py : (ky > kyMax ? ky - kyMax : 1);
                                final double dxy = dx * dy;
                                a += ((pixel >> 24) & 0xFF) * dxy;
                                r += ((pixel >> 16) & 0xFF) * dxy;
                                g += ((pixel >> 8) & 0xFF) * dxy;
                                b += ((pixel >> 0) & 0xFF) * dxy;
                                d += dxy;
                            }
                        // Dividing by the summed weight turns the sums into averages, each
                        // truncated; alpha is averaged like the colors.
                        newPixels[newX++] = (((int) (a / d)) << 24) + (((int) (r / d)) << 16) + (((int) (g / d)) << 8) + ((int) (b / d));
                    } else
                        newPixels[newX++] = pixels[(int) (y * scaleHeight) * width + (int) (x * scaleWidth)];
                }
            // true keeps the computed alpha channel.
            return Image.createRGBImage(newPixels, newWidth, newHeight, true);
        }
    }

    /**
     * 64x32 at 0.5 gives 32x16; a factor so small that the size truncates to 0 is raised to 1.
     */
    public static final Image scaleImage(final Image image, final double scaleWidth, final double scaleHeight, final boolean eliminateColors) {
        int newWidth = (int) (image.getWidth() * scaleWidth);
        int newHeight = (int) (image.getHeight() * scaleHeight);
        newWidth = newWidth > 0 ? newWidth : 1;
        newHeight = newHeight > 0 ? newHeight : 1;
        return scaleImage(image, newWidth, newHeight, eliminateColors);
    }
}
