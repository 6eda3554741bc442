// Stand-in for the platform's multi-language prompt, written from its callers.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String resource;

    public MultiLangEnumBridge(String text, String key, String resource) {
        this.text = text;
        this.key = key;
        this.resource = resource;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, resource);
    }
}
