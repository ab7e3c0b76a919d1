/*
 * Stand-in for an Apple Lossless (ALAC) decoder: no served package decodes ALAC and a full
 * decoder would outgrow its one caller. It decodes the frames that simple senders send
 * uncompressed (the escape form: the samples stored raw), and gives silence of the frame's length
 * for a compressed frame.
 */
package alac;

public class AlacDecoder {
    private final int frameLength;
    private final int sampleSize;
    private final int channels;

    /** fmtp: the SDP's fmtp numbers after the payload type (frame length, version, sample size, ...). */
    public AlacDecoder(int[] fmtp) {
        frameLength = fmtp[0];
        sampleSize = fmtp[2];
        channels = fmtp[6];
    }

    /** Returns the frame's samples as 16-bit little-endian PCM, channels interleaved. */
    public byte[] decode(byte[] frame, int length) {
        Bits bits = new Bits(frame, length);
        int channelCount = bits.read(3) + 1;
        bits.read(4 + 12);
        boolean hasSize = bits.read(1) == 1;
        bits.read(2);
        boolean uncompressed = bits.read(1) == 1;
        int samples = hasSize ? (int) ((long) bits.read(16) << 16 | bits.read(16)) : frameLength;
        byte[] pcm = new byte[samples * channels * 2];
        if (!uncompressed || channelCount != channels || sampleSize != 16) {
            return pcm;
        }
        for (int i = 0; i < samples * channels; i++) {
            int sample = bits.read(16);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private static class Bits {
        private final byte[] data;
        private final int length;
        private int position;

        Bits(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        /** The next count bits (at most 16) as an unsigned number; past the end reads zeros. */
        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++, position++) {
                int index = position >> 3;
                int bit = index < length ? (data[index] >> (7 - (position & 7))) & 1 : 0;
                value = (value << 1) | bit;
            }
            return value;
        }
    }
}
