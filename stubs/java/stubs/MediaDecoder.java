package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's media decoder (Robolectric's MediaPlayer decodes nothing): reads a WAV
 * data source, a file or an http URL, and tells Robolectric's MediaPlayer its length, so that
 * setDataSource, prepare and playback run as on the phone. A source that cannot be read or is no
 * WAV is refused by setDataSource.
 */
public class MediaDecoder {
	/** Time the decoder takes to prepare a source, in ms. */
	public static final int PREPARATION_DELAY = 100;

	/** Installs the decoder for the MediaPlayers of the running test. */
	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Object path = ReflectionHelpers.getField(source, "dataSource");
			int duration = duration(String.valueOf(path));
			return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, PREPARATION_DELAY);
		});
	}

	/** The length of a WAV file or URL in ms, -1 when it cannot be read. */
	public static int duration(String path) {
		try {
			byte[] data;
			if (path.startsWith("http://")) {
				try (InputStream in = new URL(path).openStream()) {
					data = in.readAllBytes();
				}
			} else {
				data = Files.readAllBytes(Paths.get(path.startsWith("file://") ? path.substring(7) : path));
			}
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			if (data.length < 44 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
				return -1;
			int byteRate = b.getInt(28);
			for (int pos = 12; pos + 8 <= data.length; pos += 8 + b.getInt(pos + 4))
				if (b.getInt(pos) == 0x61746164)
					return (int) (Math.min(b.getInt(pos + 4), data.length - pos - 8) * 1000L / byteRate);
			return -1;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}
}
