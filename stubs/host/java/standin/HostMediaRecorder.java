// Stand-in for the phone's video recorder (android.media.MediaRecorder) under Robolectric: a
// shadow that keeps ShadowMediaRecorder's state and, on stop(), writes the recording to the
// output file as a small MP4 with one video track (motion JPEG frames from HostCamera), built
// with mp4parser.
package standin;

import android.media.MediaRecorder;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;

@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    protected void stop() {
        super.stop();
        // Every recording comes out the same: two 64x48 JPEG frames of duration 1 at timescale 10,
        // so 0.2 s, with no audio track, whatever size, encoder or audio source the app set; a
        // phone writes what it recorded with those settings.
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack("camera") {
            final TrackMetaData meta = new TrackMetaData();
            final SampleDescriptionBox stsd = new SampleDescriptionBox();
            final List<Sample> samples = Collections.nCopies(2, new SampleImpl(ByteBuffer.wrap(HostCamera.jpeg())));
            {
                meta.setTimescale(10);
                meta.setWidth(64);
                meta.setHeight(48);
                // MPEG-4 visual sample entry whose decoder is JPEG (object type 0x6C, visual stream 4).
                DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
                decoder.setObjectTypeIndication(0x6C);
                decoder.setStreamType(4);
                SLConfigDescriptor sl = new SLConfigDescriptor();
                sl.setPredefined(2);
                ESDescriptor es = new ESDescriptor();
                es.setDecoderConfigDescriptor(decoder);
                es.setSlConfigDescriptor(sl);
                ESDescriptorBox esds = new ESDescriptorBox();
                esds.setEsDescriptor(es);
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE1);
                entry.setWidth(64);
                entry.setHeight(48);
                entry.addBox(esds);
                stsd.addBox(entry);
            }
            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
            public long[] getSampleDurations() { return new long[] {1, 1}; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return "vide"; }
            public List<Sample> getSamples() { return samples; }
            public void close() { }
        });
        try (FileChannel fc = new FileOutputStream(getOutputPath()).getChannel()) {
            new DefaultMp4Builder().build(movie).writeContainer(fc);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
