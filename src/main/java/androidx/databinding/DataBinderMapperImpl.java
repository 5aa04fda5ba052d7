// As the data-binding compiler generates it for this app (committed because the build runs
// without that compiler): DataBindingUtil creates it and it merges the app's own mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Package-private; the app's mapper is registered here once, before any binding lookup runs
     * through this instance.
     */
    DataBinderMapperImpl() {
        addMapper(new com.dalvirel.demosot.DataBinderMapperImpl());
    }
}
