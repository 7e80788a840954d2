package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;

/**
 * Grows item.scale on every timer tick until it passes 100, then cancels the timer.
 */
public class BalloonFadeTask extends TimerTask {

    final BalloonItem item;
    final BalloonOverlay overlay;
    final Timer timer;

    /**
     * Конструктор.
     * Строим с использоваием конструктора базового класса.
     */
    public BalloonFadeTask(BalloonOverlay balloonOverlay,
            BalloonItem balloonItem, Timer tmr) {

        super();

        overlay = balloonOverlay;
        item = balloonItem;

        // Сохраняем таймер выполнения задач.
        // Нам нужно будет остановить таймер, когда анимация закончится.
        timer = tmr;
    }

    /**
     * Выполняем текущую задачу.
    */
    @Override
    public void run() {
        // Увеличиваем значение анимации выноски.
        item.scale += 6.5f * BalloonOverlay.renderOf(overlay).getDensity();


        // Когда значение превысило 100,
        // заканчиваем анимацию.
        if (item.scale > 100f) {
            // Each tick adds 6.5 times the density. At density 1, 15 ticks reach 97.5 and the 16th
            // gives 104, clamped here to 100. Cancelling stops every task on that timer.
            item.scale = 100f;
            item.animating = false;

            // Останавливаем таймер
            timer.cancel();
        }

        // Перерисовываем экран.
        BalloonOverlay.controllerOf(overlay).notifyRepaint();
    }
}
