package com.jaldeza.context.odata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The context map entity: the aspects resolved for one piece of evidence. Its key is the
 * serialized evidence.
 */
public class ODataContextMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<ODataAspect> aspects = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ODataAspect> getAspects() {
        return aspects;
    }

    public void setAspects(List<ODataAspect> aspects) {
        this.aspects = aspects;
    }
}
