/*
 * Defines the tutorial wizard's content. The root page list holds six pages: five StepPage screens
 * and then a closing FinalStepPage. Each page carries a title, a description and a drawable.
 */
package sylefen;

import android.content.Context;

import com.allavex.noise.R;

import sylefen.wizard.model.AbstractWizardModel;
import sylefen.wizard.model.FinalStepPage;
import sylefen.wizard.model.PageList;
import sylefen.wizard.model.StepPage;

/**
 * Only supplies the page list; the Context goes straight to AbstractWizardModel.
 */
public class WizardModel extends AbstractWizardModel {
    public WizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        // Each page gets this model as its ModelCallbacks. setRequired(false) is chained on each
        // page inside the argument list, so none of the six is required. The settings page is the
        // only FinalStepPage.
        return new PageList(
                new StepPage(this, "Welcome", "This tutorial will guide you through the steps of using Noisapp.", R.drawable.noisapp_android_mobile_disabled)
                        .setRequired(false),
                new StepPage(this, "Get Ready", "Make sure your media player is opened and ready to play music.", R.drawable.noisapp_android_mobile_musicopen)
                        .setRequired(false),
                new StepPage(this, "Noisapp Disabled", "Click the large blue Noisapp icon to enable Noisapp.", R.drawable.noisapp_android_mobile_disabled)
                        .setRequired(false),
                new StepPage(this, "Media Player", "The first time you enable Noisapp, select your media player from the list.", R.drawable.noisapp_android_mobile_mediaplayer)
                        .setRequired(false),
                new StepPage(this, "Noisapp Enabled", "When Noisapp is enabled, motion sensing is active - start moving to turn up your music.", R.drawable.noisapp_android_mobile_enabled)
                        .setRequired(false),
                new FinalStepPage(this, "Settings", "Use the settings to adjust the volumes, fade speed and sensitivty for your activity.", R.drawable.noisapp_android_mobile_settings)
                        .setRequired(false)
        );
    }
}
