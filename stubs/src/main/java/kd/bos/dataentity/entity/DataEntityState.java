/* Stand-in for the host's data entity state flags. */
package kd.bos.dataentity.entity;

public final class DataEntityState {
    private boolean bizChanged;
    private boolean dirty;
    private boolean pushChanged;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
