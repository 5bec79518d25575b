package unnamed;

import com.facebook.react.module.model.ReactModuleInfoProvider;

public interface r21 extends ReactModuleInfoProvider {
}
