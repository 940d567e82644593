package com.zalnolio.cloudcc;

public interface ControllerFactory {
    ConnectionController create();
}
