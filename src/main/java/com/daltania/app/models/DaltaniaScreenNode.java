package com.daltania.app.models;

import com.daltania.app.controllers.DaltaniaScreenController;
import com.daltania.app.views.DaltaniaScreenView;

/** Ties a screen's model to the fragment that shows it and to its controller. */
public class DaltaniaScreenNode {

    public final DaltaniaScreenModel model;
    public final DaltaniaScreenView view;
    public final DaltaniaScreenController controller;

    public DaltaniaScreenNode(DaltaniaScreenModel model, DaltaniaScreenView view,
                              DaltaniaScreenController controller) {
        this.model = model;
        this.view = view;
        this.controller = controller;
    }
}
