// Stand-in for the support library's Fragment under its obfuscated name; thin over the real class.
// The real lifecycle calls are bridged to the one-letter names the subclasses override.
package android.support.v4.b;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    // onActivityResult
    public void a(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        j();
    }

    // onResume
    public void j() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        c(isVisibleToUser);
    }

    // setUserVisibleHint
    public void c(boolean isVisibleToUser) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        k();
    }

    // onDestroy
    public void k() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        n();
    }

    // onDestroyView
    public void n() {
    }

    // startActivity
    public void a(Intent intent) {
        startActivity(intent);
    }

    // getActivity
    public final FragmentActivity b() {
        return getActivity();
    }

    // getResources
    public final Resources c() {
        return getResources();
    }

    // getChildFragmentManager
    public final q d() {
        return new q(getChildFragmentManager());
    }
}
