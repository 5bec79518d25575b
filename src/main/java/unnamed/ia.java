package unnamed;

import com.facebook.react.BaseReactPackage;

public abstract class ia extends BaseReactPackage {
}
