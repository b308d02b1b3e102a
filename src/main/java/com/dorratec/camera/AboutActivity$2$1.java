package com.dorratec.camera;

import cn.pedant.SweetAlert.SweetAlertDialog;

class AboutActivity$2$1
        implements Runnable
{

    final  AboutActivity$2 receiver;
    final  SweetAlertDialog dialog;

    public void run()
    {
        // The dialog may already be closed by the time the delay ends, so only a showing dialog is
        // cancelled.
        if(dialog.isShowing())
            dialog.cancel();
    }

    AboutActivity$2$1(AboutActivity$2 about_2, SweetAlertDialog sweetalertdialog)
    {
        this.receiver = about_2;
        this.dialog = sweetalertdialog;
    }
}
