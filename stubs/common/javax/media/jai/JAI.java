// STAND-IN: replaces javax.media.jai.JAI of Java Advanced Imaging (JAI), which no reachable
// registry serves. Only the operations IMGParser calls, handed on to the JDK's ImageIO TIFF
// plug-in: "fileload" reads an image file, "filestore" writes the source image and the
// TIFFEncodeParam's extra images as ONE multi-page TIFF (CCITT T.6 = Group 4 when asked).
package javax.media.jai;

import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Supports only fileload and filestore, and throws IllegalArgumentException for any other
 * operation, unlike JAI with its many operators. filestore always writes TIFF and never reads the
 * format parameter: it takes the file name from parameter 0 and the TIFFEncodeParam from parameter
 * 2.
 */
public final class JAI {
	private JAI() {
	}

	public static RenderedOp create(String opName, ParameterBlock pb) {
		try {
			if ("fileload".equalsIgnoreCase(opName)) {
				File file = new File((String) pb.getObjectParameter(0));
				BufferedImage image = ImageIO.read(file);
				if (image == null)
					throw new IOException("Formato immagine non riconosciuto: " + file);
				return new RenderedOp(image);
			}
			if ("filestore".equalsIgnoreCase(opName)) {
				RenderedOp source = (RenderedOp) pb.getSource(0);
				List<BufferedImage> pages = new ArrayList<BufferedImage>();
				pages.add(source.getImage());
				TIFFEncodeParam param = pb.getNumParameters() > 2 ? (TIFFEncodeParam) pb.getObjectParameter(2) : null;
				if (param != null && param.getExtraImages() != null)
					for (Iterator<?> it = param.getExtraImages(); it.hasNext();)
						pages.add(((RenderedOp) it.next()).getImage());
				store(pages, new File((String) pb.getObjectParameter(0)),
						param != null && param.getCompression() == TIFFEncodeParam.COMPRESSION_GROUP4);
				return new RenderedOp(source.getImage());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		throw new IllegalArgumentException("Operazione JAI non disponibile: " + opName);
	}

	private static void store(List<BufferedImage> pages, File dest, boolean group4) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		if (group4) {
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionType("CCITT T.6");
		}
		dest.delete();
		ImageOutputStream ios = ImageIO.createImageOutputStream(dest);
		try {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages)
				writer.writeToSequence(new IIOImage(group4 ? toBilevel(page) : page, null, null), wp);
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	// Group 4 takes only one bit per pixel
	private static BufferedImage toBilevel(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_BYTE_BINARY && image.getColorModel().getPixelSize() == 1)
			return image;
		BufferedImage bilevel = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = bilevel.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bilevel;
	}
}
