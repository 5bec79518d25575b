package unnamed;

import com.facebook.react.module.model.ReactModuleInfo;
import com.garletec.ble.BlePackage;

import java.util.Map;

public final class r8 implements r21 {
    private final int which;

    public r8(int which) {
        this.which = which;
    }

    @Override
    public Map<String, ReactModuleInfo> getReactModuleInfos() {
        if (which == 1) {
            return BlePackage.a();
        }
        throw new IllegalArgumentException("Unknown module info provider " + which);
    }
}
