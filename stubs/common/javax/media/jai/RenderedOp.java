// STAND-IN: replaces javax.media.jai.RenderedOp of Java Advanced Imaging (JAI), which no reachable
// registry serves. Only what IMGParser calls: the result of JAI.create, and dispose().
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {
	private BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	BufferedImage getImage() {
		return image;
	}

	public void dispose() {
		image = null;
	}
}
