package com.jaldeza.context.image.transformation.managers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class is responsible for choosing which path info to use from a request
 *
 */
public class TransformationUriAcquirer {

    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * Returns the path info in its original encoded form when it can be found in the request URI,
     * otherwise the decoded path info. For example, URI "/ctx/img/a%20b.png" with path info "/a
     * b.png" decodes to "/ctx/img/a b.png", giving the prefix "/ctx/img", so the result is
     * "/a%20b.png". undecodedRequestUri and decodedPathInfo must be non-null.
     */
    public String getUndecodedPathInfo(String undecodedQueryString, String undecodedRequestUri, String decodedPathInfo
            , String undecodedContextPath, String decodedServletPath) {

        // Appending a query string if it is available
        if (undecodedQueryString != null && undecodedQueryString.length() > 0) {
            // The query string is added to both values so that later comparisons and the returned
            // value include it.
            String paramsSuffix = "?" + undecodedQueryString;
            undecodedRequestUri = undecodedRequestUri + paramsSuffix;
            decodedPathInfo = decodedPathInfo + paramsSuffix;
        }

        // If the request uri appears to contain the path info we are on the right track
        if (undecodedRequestUri.contains(decodedPathInfo)) {
            // If the raw URI already contains the decoded path info, the path info had nothing
            // encoded and can be returned as is.
            return decodedPathInfo;
        }

        String decodedUri = decodeUri(undecodedRequestUri);

        // If the decoded request uri contains the path info we might just know how to unpick undecodedRequestUri to the right form
        if (decodedUri.lastIndexOf(decodedPathInfo) > -1) {
            // The prefix is everything before the last occurrence, so an earlier repeat of the
            // path info inside the context or servlet path is not mistaken for it.
            String uriPrefix = decodedUri.substring(0, decodedUri.lastIndexOf(decodedPathInfo));

            // Is the start of undecodedRequestUri the same as uriPrefix, if so cut off that element
            if (undecodedRequestUri.indexOf(uriPrefix) == 0) {
                return undecodedRequestUri.substring(uriPrefix.length());
            }

            // This is a bit more risky, rebuild the prefix form using other values from the HttpServletRequest
            uriPrefix = (undecodedContextPath + getUndecodedPath(decodedServletPath));

            // Is the start of undecodedRequestUri the same as uriPrefix, if so cut off that element
            if (undecodedRequestUri.indexOf(uriPrefix) == 0) {
                return undecodedRequestUri.substring(uriPrefix.length());
            }

            // As we cannot find any useful information we just return path info
            return decodedPathInfo;
        } else {
            return decodedPathInfo;
        }
    }

    /**
     * servletPath must be non-empty, or substring(0, 1) throws.
     */
    private String getUndecodedPath(String servletPath) {
        // assumes servletPath is already decoded and the first character is preserved unencoded
        return servletPath.substring(0, 1) + encodeUri(servletPath.substring(1));
    }

    private String encodeUri(String uri) {
        try {
            return URLEncoder.encode(uri, UTF8_ENCODING).replace("+", "%20").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error encoding uri = '" + uri + "', "
                    + "caught " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);
        }
    }

    private String decodeUri(String uri) {
        try {
            // Malformed escapes such as "%zz" throw IllegalArgumentException; in that case the raw
            // URI is compared as it is.
            return URLDecoder.decode(uri, UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Fall back is to no decoding
            return uri;
        } catch (IllegalArgumentException e) {
            // The encoded uri contains something that cannot be decoded
            return uri;
        }
    }

}
