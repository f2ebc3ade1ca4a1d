package kr.co.velvelor.ui.base;

/**
 * Интерфейс для кнопок, сообщение о том, что элемент нажат
 */
public interface ActionListener {
  /**
   * Receives the tag the pressed TopBar button was added with.
   */
  public void onButtonClick(int _id);
}
