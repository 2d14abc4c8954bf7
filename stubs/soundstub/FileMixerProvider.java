/*
 * Stand-in for a sound device, which these machines lack: a Java Sound MixerProvider
 * (registered in stubs/META-INF/services) with one mixer of two lines.
 * The capture line (TargetDataLine) reads raw PCM in the line's format from the file named by
 * the system property "soundstub.capture", and gives silence without one or past its end.
 * The playback line (SourceDataLine) appends what it plays to the file named by the system
 * property "soundstub.playback", and drops it without one.
 * Both run at the format's real rate: reading or writing N bytes takes as long as N bytes last.
 */
package soundstub;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("File Mixer", "soundstub",
            "files in place of a sound device", "1.0") { };
    static final FileMixer MIXER = new FileMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO))
            return MIXER;
        throw new IllegalArgumentException("no such mixer: " + info);
    }

    /** What the lines and the mixer have in common as a Line. */
    abstract static class BaseLine implements Line {
        public void open() throws LineUnavailableException { }
        public void close() { }
        /**
         * A Java Sound mixer reports closed until it is opened, but this one always reports open,
         * and its open and close do nothing.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvents are sent, as Java
         * Sound lines send them.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static class FileMixer extends BaseLine implements Mixer {
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { new Line.Info(SourceDataLine.class) }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { new Line.Info(TargetDataLine.class) }; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.getLineClass() == TargetDataLine.class ? getTargetLineInfo() : new Line.Info[0];
        }
        public boolean isLineSupported(Line.Info info) {
            return info instanceof DataLine.Info && (info.getLineClass() == SourceDataLine.class
                                                     || info.getLineClass() == TargetDataLine.class);
        }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("line not supported: " + info);
            AudioFormat[] formats = ((DataLine.Info) info).getFormats();
            AudioFormat format = formats.length > 0 ? formats[0] : null;
            if (info.getLineClass() == SourceDataLine.class)
                return new PlaybackLine(format);
            return new CaptureLine(format);
        }
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        /**
         * Java Sound lists the mixer's open lines here, but this returns none even while lines
         * from it are open.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization not supported");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** A data line over a file, paced at its format's rate. */
    abstract static class FileLine extends BaseLine implements DataLine {
        AudioFormat format;
        int bufferSize;
        boolean open, running;
        long frames;
        private long clock;     // nanoTime when the bytes passed so far have lasted
        private Closeable file;

        FileLine(AudioFormat format) {
            this.format = format;
            bufferSize = format == null ? 4000 : (int) (bytesPerSecond() / 4);
        }

        abstract Class lineClass();
        abstract Closeable openFile(String name) throws IOException;

        float bytesPerSecond() {
            return format.getFrameRate() * format.getFrameSize();
        }

        public Line.Info getLineInfo() { return new DataLine.Info(lineClass(), format); }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            this.format = format;
            this.bufferSize = bufferSize;
            String name = System.getProperty(lineClass() == TargetDataLine.class
                                             ? "soundstub.capture" : "soundstub.playback");
            try {
                if (name != null)
                    file = openFile(name);
            }
            catch (IOException e) {
                throw new LineUnavailableException("cannot open " + name + ": " + e.getMessage());
            }
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, bufferSize);
        }

        public void open() throws LineUnavailableException {
            open(format, bufferSize);
        }

        public void close() {
            stop();
            open = false;
            try {
                if (file != null)
                    file.close();
            }
            catch (IOException e) {
            }
            file = null;
        }

        public boolean isOpen() { return open; }

        /** Waits as long as n more bytes last, counted from the end of the last ones. */
        void pace(int n) {
            long now = System.nanoTime();
            clock = Math.max(clock, now) + (long) (n * 1e9 / bytesPerSecond());
            frames += n / format.getFrameSize();
            try {
                Thread.sleep((clock - now) / 1000000, (int) ((clock - now) % 1000000));
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * drain returns at once instead of blocking until buffered data has played.
         */
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Java Sound gives the bytes that can pass without blocking; this always gives the whole
         * buffer size.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }

    static class CaptureLine extends FileLine implements TargetDataLine {
        private InputStream in;

        CaptureLine(AudioFormat format) { super(format); }

        Class lineClass() { return TargetDataLine.class; }

        Closeable openFile(String name) throws IOException { return in = new FileInputStream(name); }

        public int read(byte[] b, int off, int len) {
            // Java Sound throws IllegalArgumentException for a length that is not whole frames,
            // but this trims it. It also returns the full length with zeros past the file's end,
            // where a real line would block for data.
            len -= len % format.getFrameSize();
            int got = 0;
            try {
                while (in != null && got < len) {
                    int r = in.read(b, off + got, len - got);
                    if (r < 0)
                        break;
                    got += r;
                }
            }
            catch (IOException e) {
            }
            for (int i = got; i < len; i++)
                b[off + i] = 0;
            pace(len);
            return len;
        }
    }

    static class PlaybackLine extends FileLine implements SourceDataLine {
        private OutputStream out;

        PlaybackLine(AudioFormat format) { super(format); }

        Class lineClass() { return SourceDataLine.class; }

        Closeable openFile(String name) throws IOException { return out = new FileOutputStream(name, true); }

        public int write(byte[] b, int off, int len) {
            // A length that is not whole frames is trimmed here, where Java Sound throws
            // IllegalArgumentException.
            len -= len % format.getFrameSize();
            try {
                if (out != null)
                    out.write(b, off, len);
            }
            catch (IOException e) {
            }
            pace(len);
            return len;
        }
    }
}
