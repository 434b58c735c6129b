/*
 * Base activity that owns a map presenter, made in onCreate by the subclass's createMapPresenter,
 * and forwards resume, pause, state saving and destroy to it. Subclasses call setupAMap with the
 * map view id to attach the map.
 */
package so.dian.operator.activity;

import android.os.Bundle;
import android.support.annotation.IdRes;

import so.dian.framework.activity.BaseActivity;
import so.dian.framework.map.AMapPresenter;

abstract public class BaseMapActivity extends BaseActivity implements AMapPresenter.AMapView  {
    protected AMapPresenter mMapPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMapPresenter = createMapPresenter();
    }

    protected void setupAMap(@IdRes int mapViewId, Bundle savedInstanceState) {
        mMapPresenter.setup(this, mapViewId, savedInstanceState);
    }

    protected void destroyPresenter() {
        mMapPresenter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapPresenter.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapPresenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the activity's own teardown and then dropped, so no
        // later lifecycle call can reach it.
        mMapPresenter.onDestroy();
        super.onDestroy();
        destroyPresenter();
    }

    abstract protected AMapPresenter createMapPresenter();
}
