/*
 * Keeps per-block pixel counts fixed by the frame size and the block means of the last frame. Each
 * hasMotion call turns a frame into block means, compares them with the stored ones and then
 * replaces them. Frames must therefore be passed in order, all of the size given to the
 * constructor.
 */
package com.lorsabex.ugvassistant.motiondetection;

/**
 * Detects motion between consecutive luma frames. Each frame is split into square blocks, and a
 * block counts as changed when its mean luma differs from the same block's mean in the previous
 * frame by more than LUMA_THRESHOLD. Motion is reported when at least CHANGED_FRACTION of the
 * blocks changed. Averaging over blocks keeps sensor noise from counting as motion, while a
 * moving scene changes many blocks at once. The first frame has nothing to compare with and
 * reports no motion.
 */
public final class AggregateLuma {
    /** Side of one block in pixels; blocks at the right and bottom edges may be smaller. */
    private static final int BLOCK = 16;
    /** Mean luma difference, out of 255, above which a block counts as changed. */
    private static final int LUMA_THRESHOLD = 15;
    /** Share of changed blocks that makes motion. */
    private static final double CHANGED_FRACTION = 0.02;

    private final int width;
    private final int height;
    /**
     * Blocks across, rounded up: a width of 100 gives (100 + 15) / 16 = 7, with the last block 4
     * pixels wide.
     */
    private final int columns;
    /**
     * Rows of blocks, rounded up the same way: a height of 50 gives 4, with the last row 2 pixels
     * tall.
     */
    private final int rows;
    /**
     * Changed blocks needed for motion, never below 1: 7 x 4 = 28 blocks times 0.02 is 0.56, so 1;
     * 176 x 144 gives 11 x 9 = 99 blocks, 1.98, so 2.
     */
    private final int minChanged;
    /** Pixels in each block, which depend only on the frame size. */
    private final int[] counts;
    /**
     * Block means of the last frame; null until the first call.
     */
    private int[] previous;

    /** Frames are width x height luma bytes, row by row. */
    public AggregateLuma(int width, int height) {
        this.width = width;
        this.height = height;
        this.columns = (width + BLOCK - 1) / BLOCK;
        this.rows = (height + BLOCK - 1) / BLOCK;
        this.minChanged = Math.max(1, (int) Math.ceil(columns * rows * CHANGED_FRACTION));
        this.counts = new int[columns * rows];
        // Counting pixels per block lets edge blocks average over their real size, such as the 8
        // pixels (4 x 2) of the bottom-right block in a 100 x 50 frame.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                counts[(y / BLOCK) * columns + x / BLOCK]++;
            }
        }
    }

    /** Compares luma with the previous frame given here, then keeps it for the next call. */
    public boolean hasMotion(byte[] luma) {
        // luma must hold at least width x height bytes, or indexing fails.
        int[] means = blockMeans(luma);
        int[] last = previous;
        // Stored before the null check, so the first frame becomes the baseline.
        previous = means;
        if (last == null) return false;

        int changed = 0;
        for (int i = 0; i < means.length; i++) {
            // Strictly greater: a difference of 15 does not count, but 16 does.
            if (Math.abs(means[i] - last[i]) > LUMA_THRESHOLD) changed++;
        }
        // With zero width or height there are no blocks, changed stays 0, and the result is always
        // false.
        return changed >= minChanged;
    }

    private int[] blockMeans(byte[] luma) {
        long[] sums = new long[columns * rows];
        for (int y = 0; y < height; y++) {
            int rowStart = (y / BLOCK) * columns;
            for (int x = 0; x < width; x++) {
                // & 0xFF reads the signed byte as 0 to 255, so byte -1 adds 255.
                sums[rowStart + x / BLOCK] += luma[y * width + x] & 0xFF;
            }
        }
        int[] means = new int[sums.length];
        for (int i = 0; i < means.length; i++) {
            // Integer division truncates: a sum of 1000 over 256 pixels gives 3.
            means[i] = (int) (sums[i] / counts[i]);
        }
        return means;
    }
}
