/*
 * Static entry points that build a StarterBean, which loads config and registers plugins, then
 * start it; null keeps /hbatis.properties.
 */
package cn.bravelix.hbatis.common.starter;

/**
 * 启动Hbatis
 *      默认加载   hbatis.properties 配置文件
 */
public final class HbatisStarter {

    /**
     * 启动
     */
    public static void start() {
        HbatisStarter.start(null);
    }

    /**
     * 启动
     */
    public static void start(String config) {
        new StarterBean(config).start();
    }

}
