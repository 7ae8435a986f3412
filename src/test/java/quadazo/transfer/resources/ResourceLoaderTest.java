/*
 * Checks that ResourceLoader builds a whole image even when its stream returns a few bytes per
 * read and available() reports less than what remains.
 */
package quadazo.transfer.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ResourceLoaderTest {
	/**
	 * Public with a no-argument constructor, so JarLoader can define its own copy of the class and
	 * build it by reflection.
	 */
	public static class Icon extends Canvas {
	}

	// like an applet's class loader reading its jar from the network: available() and each read give part of the file
	static class JarLoader extends ClassLoader {
		final byte[] file;

		JarLoader(byte[] file) {
			super(ResourceLoaderTest.class.getClassLoader());
			this.file = file;
		}

		Component icon() throws Exception {
			// The class bytes come from the parent and are defined again in this loader, so the
			// icon's class belongs to JarLoader and resource lookups through that loader land
			// below.
			byte[] b = getParent().getResourceAsStream(Icon.class.getName().replace('.', '/') + ".class").readAllBytes();
			return (Component) defineClass(Icon.class.getName(), b, 0, b.length).getDeclaredConstructor().newInstance();
		}

		/**
		 * Every name returns the same PNG bytes; available() reports at most 10 and each read
		 * returns at most 10 bytes.
		 */
		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(new ByteArrayInputStream(file)) {
				public int available() throws IOException {
					return Math.min(super.available(), 10);
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 10));
				}
			};
		}
	}

	@Test
	void anImageReadInPiecesLoadsWhole() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Component icon = new JarLoader(png.toByteArray()).icon();
		// Width 40 shows the full PNG was decoded; the loader kept under key -40 is released
		// afterwards.
		assertEquals(40, ResourceLoader.getInstance(-40).loadResourceImage("icon.png", icon).getWidth(null));
		ResourceLoader.release(-40);
	}
}
