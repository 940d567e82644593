package com.jalvenix.tcp;

import java.util.EventListener;

/**
 * 异步消息的数据监听器
 * */
public interface DataEventListener extends EventListener {
  /**
   * 当从网络收到数据时，会触发该方法
   * @param data 数据事件
   */
  void onEvent(DataEvent data);
}
