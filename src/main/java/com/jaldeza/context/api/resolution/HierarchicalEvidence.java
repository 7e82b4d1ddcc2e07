/*
 * Layers a map of items over a parent Evidence so that lookups check the local items first and
 * fall back to the parent.
 */
package com.jaldeza.context.api.resolution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HierarchicalEvidence implements Evidence {

    private Evidence parent;
    private Map<String, EvidenceItem> child;
    private Set<String> origins;

    public HierarchicalEvidence(Evidence parent, Map<String, EvidenceItem> child, Set<String> origins) {
        this.parent = parent;
        this.child = child;
        this.origins = origins;
    }

    @Override
    public EvidenceItem get(String key) {
        EvidenceItem evidenceValue = child.get(key);
        if (evidenceValue == null)
            evidenceValue = parent.get(key);
        return evidenceValue;
    }

    @Override
    public boolean containsKey(String key) {
        return child.containsKey(key) || parent.containsKey(key);
    }

    @Override
    public boolean containsOrigin(String origin) {
        // Origins of both layers count, so an origin known only to the parent still matches.
        return origins.contains(origin) || parent.containsOrigin(origin);
    }

    @Override
    public Iterator<EvidenceItem> iterator() {
        // Local items come first, then the parent's; a key present in both layers is listed twice,
        // once per layer. The list is a snapshot taken at this call.
        List<EvidenceItem> items = new ArrayList<EvidenceItem>(child.values());
        if (parent != null) {
            Iterator<EvidenceItem> parentItems = parent.iterator();
            while (parentItems.hasNext())
                items.add(parentItems.next());
        }
        return items.iterator();
    }
}
