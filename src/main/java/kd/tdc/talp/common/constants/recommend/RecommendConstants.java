package kd.tdc.talp.common.constants.recommend;

/**
 * 人才推荐常量
 */
public interface RecommendConstants {
}
