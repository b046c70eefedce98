package com.daltania.app.controllers;

/** A screen node's controller; the router gives one to every node. It holds no behaviour yet. */
public class DaltaniaScreenController {
}
