/*
 * When a ripple on the About screen finishes, picks a page by the id of the view that rippled and
 * opens it in WebViewActivity with its address and a localized title. Three view ids are handled;
 * any other id falls through the switch and nothing is started.
 */
package com.dorratec.camera;

import android.content.Intent;

/**
 * Listener for the ripple view on About activity
 */
class AboutRippleListener implements RippleCompleteListener {

    final AboutActivity activity;

    AboutRippleListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRippleComplete(RippleView rippleView) {

        Intent intent = null;
        // The id is read from the view passed to the callback, so one listener instance can serve
        // several ripple views.
        int id = rippleView.getId();

        switch (id) {
            case R.id.addr:
                intent = new Intent(activity, WebViewActivity.class);
                // The extra keys "Url" and "Title" must match the keys WebViewActivity reads back
                // from its extras.
                intent.putExtra("Url", "http://www.camera-vendor.example/index.php?m=content&c=index&a=lists&catid=19");
                intent.putExtra("Title", activity.getString(R.string.about_addr));
                activity.startActivity(intent);
                break;
            case R.id.help:
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("Url", "http://www.camera-vendor.example/index.php?m=content&c=index&a=lists&catid=27");
                intent.putExtra("Title", activity.getString(R.string.about_help));
                activity.startActivity(intent);
                break;
            case R.id.feedback:
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("Url", "http://www.camera-vendor.example/index.php?m=formguide&c=index&a=show&formid=13&siteid=1&pc_hash=9WtrDv#");
                intent.putExtra("Title", activity.getString(R.string.about_feedback));
                activity.startActivity(intent);
                break;
        }
    }
}
