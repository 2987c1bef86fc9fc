package com.bradelor.ordo.core

/**
 * First-run onboarding — the slide content and the labels, plus the key that remembers
 * the dismissal.
 */

/** The three-page onboarding content, in order. */
fun onboardingSlides(): List<OnboardingSlide> = listOf(
    OnboardingSlide("欢迎使用 序 Ordo", "本地优先的四象限任务清单：任务、标签、分类都存本机，不联网、不上传。"),
    OnboardingSlide("今天，只做今天", "用四象限分清轻重缓急；「今天」页只看当天，右滑完成、左滑改期。"),
    OnboardingSlide("数据在你手里", "每天首次启动自动备份到本机（留最近 7 份）；随时导出 JSON 带走，也能随时恢复。"),
)

/** Key that remembers the first-run dismissal. */
const val ONBOARDING_KEY = "ordo.onboardingDone"

/** Action label on every non-final page. */
const val ONBOARDING_NEXT = "下一步"

/** Action label on the final page. */
const val ONBOARDING_START = "开始使用"

/** Skip label. */
const val ONBOARDING_SKIP = "跳过"
