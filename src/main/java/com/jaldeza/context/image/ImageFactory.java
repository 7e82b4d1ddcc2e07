/*
 * Builds image objects and fills in their extension and content type. URIs and URLs are routed by
 * protocol: file goes to FileImage, any protocol starting with http (so https too) goes to
 * HttpImage, and everything else goes to UrlImage. When no extension is supplied, the image's
 * content is sniffed for a content type through the ContentTypeAcquirer. That type is mapped to an
 * extension, and the stored content type is then mapped back from that extension. Transformed
 * images already carry their extension, so only their content type is looked up.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.resource.ContentTypeAcquirer;
import com.jaldeza.context.resource.api.UriResource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory for creating images. After construction it sets the ImageIO use-cache flag from the
 * {@literal image.io.useTempFileCache} configuration property.
 */
@Component
public class ImageFactory implements UriImageFactory {
	@Autowired
	private ContentTypeAcquirer contentTypeAcquirer;
	@Autowired
	private HttpClient httpClient;
	@Autowired
	private ContextConfiguration contextConfiguration;

	private static final Logger LOG = LoggerFactory.getLogger(ImageFactory.class);

	@PostConstruct
	private void afterPropertiesSet() {
		boolean useTempFileCache = contextConfiguration.is(ImageConstants.Property.IMAGE_IO_USE_TEMP_FILE_CACHE);
		LOG.info("Contextual Image Delivery setting ImageIO useCache to {}", useTempFileCache);
		// ImageIO.setUseCache is a static, JVM-wide setting, so it affects every ImageIO stream in
		// the process, not only images built here.
		ImageIO.setUseCache(useTempFileCache);
	}

	@Override
	public UriImage create(String uriAsString) throws URISyntaxException, IOException {
		return create(uriAsString, null);
	}

	@Override
	public UriImage create(String uriAsString, String extension) throws URISyntaxException, IOException {
		// new URI throws URISyntaxException for a malformed string, and toURL throws
		// IllegalArgumentException when the URI is not absolute.
		return create(new URI(uriAsString).toURL(), extension);
	}

	public TransformedImage createTransformedImage(BufferedImage bufferedImage, String outputFormat) {
		TransformedImage transformedImage = new TransformedImage(bufferedImage, outputFormat);
		initContentType(transformedImage);
		return transformedImage;
	}

	public TransformedImage createTransformedImage(Image image) throws IOException {
		TransformedImage transformedImage = new TransformedImage(image, image.getExtension());
		initContentType(transformedImage);
		return transformedImage;
	}

	public TransformedImage createTransformedImage(Image image, String extension) throws IOException {
		TransformedImage transformedImage = new TransformedImage(image, extension);
		initContentType(transformedImage);
		return transformedImage;
	}

	@Override
	public UriImage create(URL url) throws URISyntaxException, IOException {
		return create(url, null);
	}

	public FileImage createFileImage(String imagePath) throws IOException {
		return createFileImage(imagePath, null);
	}

	public FileImage createFileImage(File imageFile) throws IOException {
		return createFileImage(imageFile, null);
	}

	protected UriImage create(URL url, String extension) throws URISyntaxException, IOException {
		LOG.debug("Creating UriImage from {}", url);
		// The comparison is an exact match on file. new File(URI) throws IllegalArgumentException
		// unless the URI is a hierarchical file URI without an authority part.
		if (url.getProtocol().equals("file")) {
			return createFileImage(new File(url.toURI()), extension);
		}
		// startsWith matches both http and https.
		if (url.getProtocol().startsWith("http")) {
			return createHttpImage(url, extension);
		}
		return createUrlImage(url, extension);
	}

	protected FileImage createFileImage(String imagePath, String extension) throws IOException {
		FileImage fileImage = new FileImage(imagePath);
		initExtensionAndContentType(fileImage, extension);
		return fileImage;
	}

	protected FileImage createFileImage(File imageFile, String extension) throws IOException {
		FileImage fileImage = new FileImage(imageFile);
		initExtensionAndContentType(fileImage, extension);
		return fileImage;
	}

	private HttpImage createHttpImage(URL url, String extension) throws IOException {
		HttpImage httpImage = null;
		try {
			// The HttpImage constructor's checked security and syntax exceptions are wrapped, so
			// callers of this method only have to handle IOException.
			httpImage = new HttpImage(url, httpClient);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Caught exception while creating HTTP Image", e);
		} catch (KeyManagementException e) {
			throw new IOException("Caught exception while creating HTTP Image", e);
		} catch (URISyntaxException e) {
			throw new IOException("Caught exception while creating HTTP Image", e);
		}
		initExtensionAndContentType(httpImage, extension);
		return httpImage;
	}

	protected UrlImage createUrlImage(URL url, String extension) throws URISyntaxException, IOException {
		UrlImage urlImage = new UrlImage(url);
		initExtensionAndContentType(urlImage, extension);
		return urlImage;
	}

	/**
	 * Makes two lookups: first a content type sniffed from the image's stream, then an extension
	 * for that type. A missing type raises IOException, but a missing extension raises
	 * IllegalArgumentException, so callers see both kinds of failure.
	 */
	private String findExtensionForImage(Image image) throws IOException {
		String contentType = contentTypeAcquirer.deriveContentTypeFromInputStream(image);
		if (contentType == null) {
			throw new IOException("Could not get content type for image '" + getImageUriAsString(image) + "'");
		}
		String extension = contentTypeAcquirer.getExtensionFromContentType(contentType);
		if (extension == null) {
			throw new IllegalArgumentException("Could not find extension which matches content type '" + contentType
					+ "' for image '" + getImageUriAsString(image) + "'");
		}
		return extension;
	}

	/**
	 * Only URI-backed images have a URI for error messages; other images fall back to toString.
	 */
	private String getImageUriAsString(Image image) {
		if (image instanceof UriResource) {
			return ((UriResource) image).getUriAsString();
		}
		return image.toString();
	}

	/**
	 * An explicit extension skips sniffing and is used as given. Otherwise the image is read to
	 * detect it, which for an HttpImage means a GET. The stored content type always comes from the
	 * extension, never directly from the sniffed type.
	 */
	private void initExtensionAndContentType(AbstractImage image, String extension) throws IOException {
		if (extension == null) {
			extension = findExtensionForImage(image);
		}
		image.setExtension(extension);
		image.setContentType(contentTypeAcquirer.getContentTypeFromExtension(extension));
	}

	private void initContentType(TransformedImage image) {
		image.setContentType(contentTypeAcquirer.getContentTypeFromExtension(image.getExtension()));
	}
}
