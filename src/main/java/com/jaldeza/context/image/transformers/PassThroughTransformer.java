/*
 * Spring component that passes the input image straight to the inherited image factory to build
 * the ClarifiedImage, rethrowing any IOException as a TransformationException.
 */
package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class PassThroughTransformer extends AbstractImageTransformer {


    @Override
    public ClarifiedImage transform(Image imageIn) throws TransformationException {
        try {
            return getImageFactory().createTransformedImage(imageIn);
        } catch (IOException e) {
            throw new TransformationException("Encountered IOError during transformation", e);
        }
    }


}
