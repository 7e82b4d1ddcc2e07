/*
 * Serves image transformations over HTTP GET. The request's raw, undecoded path goes to an
 * ImageTransformationManager, which returns either an error or a transformed image with headers.
 * An error becomes a sendError call. Otherwise headers are set, then the content type and bytes
 * are written, then the buffer is flushed. The manager comes from the Spring application context
 * in init or from the protected setter, and must be present before any GET arrives.
 */
package com.jaldeza.context.image.servlet;

import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.transformation.managers.ImageTransformationManager;
import com.jaldeza.context.image.transformation.managers.TransformationUriAcquirer;
import com.jaldeza.context.image.transformation.response.ResponseError;
import com.jaldeza.context.image.transformation.response.ResponseHeader;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;
import com.jaldeza.context.image.transformation.response.TransformedResponse;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms images.
 *
 */
public class ImageTransformerServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(ImageTransformerServlet.class);
  private static final long serialVersionUID = 2605440607665089023L;

  /**
   * Marked volatile so a manager assigned in init or through the setter is visible to the threads
   * serving requests.
   */
  private volatile ImageTransformationManager imageTransformationManager;
  /**
   * A single acquirer per servlet instance, shared by every request thread.
   */
  private TransformationUriAcquirer transformationUriAcquirer = new TransformationUriAcquirer();

  public void init() {
    SpringBeans springBeans = new SpringBeans();

    imageTransformationManager = springBeans.getApplicationContext().getBean(ImageTransformationManager.class);
  }

  /**
   * IO and runtime failures are logged with the full request URL and then rethrown unchanged, so
   * the container still sees them.
   */
  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    try {
      processRequest(request, response);
    } catch (IOException e) {
      LOG.error("Caught exception '{}' whilst processing request='{}'", e.getClass().getSimpleName() + ":" + e.getMessage(), request.getRequestURL().toString(), e);
      throw e;
    } catch (RuntimeException e) {
      LOG.error("Caught exception '{}' whilst processing request='{}'", e.getClass().getSimpleName() + ":" + e.getMessage(), request.getRequestURL().toString(), e);
      throw e;
    }
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String undecodedPathInfo = getUndecodedPathInfo(request);
    TransformedImageResponse transformedResponse = processTransformation(undecodedPathInfo);
    sendResponse(request, response, transformedResponse);
  }

  private TransformedImageResponse processTransformation(String undecodedPathInfo) {
    return imageTransformationManager.processTransformation(undecodedPathInfo);
  }

  /**
   * In the error branch only the status and message are sent; headers carried by the transformed
   * response are not applied.
   */
  private void sendResponse(HttpServletRequest request, HttpServletResponse response, TransformedImageResponse transformedResponse) throws IOException {
    if(transformedResponse.getResponseError() != null) {
      ResponseError error = transformedResponse.getResponseError();
      response.sendError(error.getStatus(), error.getMessage());
    } else {
      // Headers go out before the body, since headers set after the response is committed are
      // ignored by the container.
      setResponseHeaders(response, transformedResponse);
      outputImageToResponse(response, transformedResponse.getTransformedImage());
      flushBuffer(request, response);
    }
  }

  /**
   * The content type must be set before the body is written, and the whole image is held as one
   * byte array while writing.
   */
  private void outputImageToResponse(HttpServletResponse response, Image image) throws IOException {
    response.setContentType(image.getContentType());
    response.getOutputStream().write(image.getBytes());
  }

  private void setResponseHeaders(HttpServletResponse httpServletResponse, TransformedResponse transformedResponse) {
    for (ResponseHeader headerEntry : transformedResponse.getResponseHeaders()) {
      httpServletResponse.setHeader(headerEntry.getName(), headerEntry.getValue());
    }
  }

  /**
   * A failed flush is logged and swallowed, so doGet completes without an exception once the body
   * has been written.
   */
  private void flushBuffer(HttpServletRequest request, HttpServletResponse response) {
    try {
      response.flushBuffer();
    } catch (IOException e) {
      LOG.error("Caught error '{}' whilst flushing buffer for image transformation, request='{}'", e.getClass().getSimpleName() + ":" + e.getMessage(), request.getRequestURL().toString(), e);
    }
  }

  /**
   * Replaces the manager used for later requests; a subsequent init call would overwrite it with
   * the Spring bean.
   */
  protected void setImageTransformationManager(ImageTransformationManager imageTransformationManager) {
    this.imageTransformationManager = imageTransformationManager;
  }

  /**
   * The query string, request URI, path info, context path and servlet path are all handed to the
   * acquirer, which derives the undecoded path passed on to the manager.
   */
  private String getUndecodedPathInfo(final HttpServletRequest request) {
    return transformationUriAcquirer.getUndecodedPathInfo(
        request.getQueryString(),
        request.getRequestURI(),
        request.getPathInfo(),
        request.getContextPath(),
        request.getServletPath());
  }

}
