package com.valmedor.threadmission;

/**任务接口
 * 
 *
 */
public interface Job {

	/**
	 * 准备阶段
	 */
	void prepare();
	/**
	 * 执行阶段
	 */
	void execute();
}
