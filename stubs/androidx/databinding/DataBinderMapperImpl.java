/*
 * A stand-in for the AndroidX data-binding runtime (androidx.databinding:databinding-runtime),
 * which is not served at any version. In a real build the data-binding compiler generates this
 * class for the application; here it is written by hand: it asks the app's mapper and the mappers
 * that one depends on, in that order.
 */
package androidx.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private final List<DataBinderMapper> mappers = new ArrayList<>();

    DataBinderMapperImpl() {
        addMapper(new com.vallenex.android.itvfusion.DataBinderMapperImpl());
    }

    private void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mappers) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : mappers) {
            int layoutId = mapper.getLayoutId(tag);
            if (layoutId != 0) {
                return layoutId;
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : mappers) {
            String name = mapper.convertBrIdToString(id);
            if (name != null) {
                return name;
            }
        }
        return null;
    }
}
